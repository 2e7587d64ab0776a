/*
 * native-lib: the smart memo's text analysis behind TextAnalyzer.analyze (JNI).
 *
 * The text arrives lowercased. The analyzer's own fields hold the lowercased clients and matters
 * (lowerClients, lowerMatters: Validation name/id/parentId). A match is
 * - Duration: a number followed by an hour or minute unit ("2h", "1.5 hours", "45 min"), or hours
 *   and minutes together ("1h 30m", "1:30"); value is in minutes (the entry screen scales it by 60
 *   to the entry's seconds), valid when above 0 and at most a day;
 * - Client / Matter: a client's or matter's name standing as whole words in the text; the score is
 *   the share of the text that the name covers.
 * Matches are returned in the order of their index in the text.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define TYPE_DURATION "Duration"
#define TYPE_CLIENT "Client"
#define TYPE_MATTER "Matter"

typedef struct {
    const char *type;
    int index;
    int length;
    float value;
    int valid;
    float score;
    jstring id;
    jstring parentId;
} match_t;

typedef struct {
    match_t *items;
    int count;
    int capacity;
} matches_t;

static void add_match(matches_t *matches, match_t match) {
    if (matches->count == matches->capacity) {
        matches->capacity = matches->capacity ? matches->capacity * 2 : 8;
        matches->items = realloc(matches->items, sizeof(match_t) * matches->capacity);
    }
    matches->items[matches->count++] = match;
}

static int is_word_char(jchar c) {
    return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c > 127;
}

static int is_digit(jchar c) {
    return c >= '0' && c <= '9';
}

static int is_space(jchar c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r';
}

/* Length of the unit word at text[pos] when it is one of units (a NULL-terminated list), else 0. */
static int match_unit(const jchar *text, int length, int pos, const char *const *units) {
    int best = 0;
    for (int u = 0; units[u]; u++) {
        int n = (int) strlen(units[u]);
        if (pos + n > length || n <= best) continue;
        int same = 1;
        for (int i = 0; i < n && same; i++) same = text[pos + i] == (jchar) units[u][i];
        if (same && (pos + n == length || !is_word_char(text[pos + n]))) best = n;
    }
    return best;
}

static const char *const HOUR_UNITS[] = {"h", "hr", "hrs", "hour", "hours", NULL};
static const char *const MINUTE_UNITS[] = {"m", "min", "mins", "minute", "minutes", NULL};

/* Reads a number ("2", "1.5", "0,75") at text[pos]; returns its length, 0 when there is none. */
static int read_number(const jchar *text, int length, int pos, double *value) {
    int i = pos;
    double result = 0;
    while (i < length && is_digit(text[i])) result = result * 10 + (text[i++] - '0');
    if (i == pos) return 0;
    if (i + 1 < length && (text[i] == '.' || text[i] == ',') && is_digit(text[i + 1])) {
        double scale = 0.1;
        i++;
        while (i < length && is_digit(text[i])) {
            result += (text[i++] - '0') * scale;
            scale /= 10;
        }
    }
    *value = result;
    return i - pos;
}

static int skip_spaces(const jchar *text, int length, int pos) {
    while (pos < length && is_space(text[pos])) pos++;
    return pos;
}

/* A number with its unit at text[pos]: returns the end of the unit, 0 when none; *hours, *minute set. */
static int read_amount(const jchar *text, int length, int pos, double *hours, int *minute) {
    double number;
    int n = read_number(text, length, pos, &number);
    if (!n) return 0;
    int unit_pos = skip_spaces(text, length, pos + n);
    int unit = match_unit(text, length, unit_pos, HOUR_UNITS);
    if (unit) {
        *hours = number;
        *minute = 0;
        return unit_pos + unit;
    }
    unit = match_unit(text, length, unit_pos, MINUTE_UNITS);
    if (unit) {
        *hours = number / 60.0;
        *minute = 1;
        return unit_pos + unit;
    }
    /* "1:30" */
    int end = pos + n;
    if (end + 2 < length && text[end] == ':' && is_digit(text[end + 1]) && is_digit(text[end + 2])
        && (end + 3 == length || !is_word_char(text[end + 3])) && number == (int) number) {
        *hours = number + ((text[end + 1] - '0') * 10 + (text[end + 2] - '0')) / 60.0;
        *minute = 1;
        return end + 3;
    }
    return 0;
}

static void find_durations(JNIEnv *env, const jchar *text, int length, matches_t *matches, jstring empty) {
    int pos = 0;
    while (pos < length) {
        if (!is_digit(text[pos]) || (pos > 0 && (is_word_char(text[pos - 1]) || text[pos - 1] == '.' || text[pos - 1] == ','))) {
            pos++;
            continue;
        }
        double hours;
        int minute;
        int end = read_amount(text, length, pos, &hours, &minute);
        if (!end) {
            pos++;
            continue;
        }
        /* hours followed by minutes ("1h 30m") make one duration */
        if (!minute) {
            double more;
            int more_minute;
            int next = skip_spaces(text, length, end);
            int more_end = read_amount(text, length, next, &more, &more_minute);
            if (more_end && more_minute) {
                hours += more;
                end = more_end;
            }
        }
        match_t match = {TYPE_DURATION, pos, end - pos, (float) (hours * 60), hours > 0 && hours <= 24, 1.0f, empty, empty};
        add_match(matches, match);
        pos = end;
    }
}

static void find_names(JNIEnv *env, const jchar *text, int length, jobjectArray validations, const char *type,
                       matches_t *matches, jfieldID name_field, jfieldID id_field, jfieldID parent_field) {
    if (!validations) return;
    jsize count = (*env)->GetArrayLength(env, validations);
    for (jsize v = 0; v < count; v++) {
        jobject validation = (*env)->GetObjectArrayElement(env, validations, v);
        jstring name = (jstring) (*env)->GetObjectField(env, validation, name_field);
        jsize name_length = name ? (*env)->GetStringLength(env, name) : 0;
        if (name_length > 0 && name_length <= length) {
            const jchar *chars = (*env)->GetStringChars(env, name, NULL);
            for (int pos = 0; pos + name_length <= length; pos++) {
                if (memcmp(text + pos, chars, sizeof(jchar) * name_length) != 0) continue;
                if (pos > 0 && is_word_char(text[pos - 1]) && is_word_char(chars[0])) continue;
                if (pos + name_length < length && is_word_char(text[pos + name_length])
                    && is_word_char(chars[name_length - 1])) continue;
                match_t match = {type, pos, name_length, 0, 1, (float) name_length / (float) length,
                                 (jstring) (*env)->GetObjectField(env, validation, id_field),
                                 (jstring) (*env)->GetObjectField(env, validation, parent_field)};
                add_match(matches, match);
                break;
            }
            (*env)->ReleaseStringChars(env, name, chars);
        }
        if (name) (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, validation);
    }
}

static int by_index(const void *a, const void *b) {
    const match_t *x = a, *y = b;
    return x->index != y->index ? x->index - y->index : y->length - x->length;
}

JNIEXPORT jobjectArray JNICALL
Java_com_telvofen_time_common_smartmemo_TextAnalyzer_analyze(JNIEnv *env, jobject self, jstring text) {
    jclass analyzer_class = (*env)->GetObjectClass(env, self);
    jclass validation_class = (*env)->FindClass(env, "com/telvofen/time/common/smartmemo/Validation");
    jclass match_class = (*env)->FindClass(env, "com/telvofen/time/common/smartmemo/Match");
    jclass type_class = (*env)->FindClass(env, "com/telvofen/time/common/smartmemo/Match$Type");
    if (!validation_class || !match_class || !type_class) return NULL;
    const char *validations_signature = "[Lcom/telvofen/time/common/smartmemo/Validation;";
    jobjectArray clients = (*env)->GetObjectField(env, self,
        (*env)->GetFieldID(env, analyzer_class, "lowerClients", validations_signature));
    jobjectArray matters = (*env)->GetObjectField(env, self,
        (*env)->GetFieldID(env, analyzer_class, "lowerMatters", validations_signature));
    jfieldID name_field = (*env)->GetFieldID(env, validation_class, "name", "Ljava/lang/String;");
    jfieldID id_field = (*env)->GetFieldID(env, validation_class, "id", "Ljava/lang/String;");
    jfieldID parent_field = (*env)->GetFieldID(env, validation_class, "parentId", "Ljava/lang/String;");

    jsize length = (*env)->GetStringLength(env, text);
    const jchar *chars = (*env)->GetStringChars(env, text, NULL);
    jstring empty = (*env)->NewStringUTF(env, "");
    matches_t matches = {NULL, 0, 0};
    find_durations(env, chars, length, &matches, empty);
    find_names(env, chars, length, clients, TYPE_CLIENT, &matches, name_field, id_field, parent_field);
    find_names(env, chars, length, matters, TYPE_MATTER, &matches, name_field, id_field, parent_field);
    qsort(matches.items, matches.count, sizeof(match_t), by_index);

    jmethodID constructor = (*env)->GetMethodID(env, match_class, "<init>", "()V");
    jfieldID type_field = (*env)->GetFieldID(env, match_class, "type", "Lcom/telvofen/time/common/smartmemo/Match$Type;");
    jfieldID index_field = (*env)->GetFieldID(env, match_class, "index", "I");
    jfieldID text_field = (*env)->GetFieldID(env, match_class, "text", "Ljava/lang/String;");
    jfieldID value_field = (*env)->GetFieldID(env, match_class, "value", "F");
    jfieldID valid_field = (*env)->GetFieldID(env, match_class, "isValid", "Z");
    jfieldID score_field = (*env)->GetFieldID(env, match_class, "score", "F");
    jfieldID match_parent_field = (*env)->GetFieldID(env, match_class, "parentId", "Ljava/lang/String;");
    jfieldID match_id_field = (*env)->GetFieldID(env, match_class, "id", "Ljava/lang/String;");
    jobjectArray result = (*env)->NewObjectArray(env, matches.count, match_class, NULL);
    for (int i = 0; i < matches.count; i++) {
        match_t *m = &matches.items[i];
        jobject match = (*env)->NewObject(env, match_class, constructor);
        jobject type = (*env)->GetStaticObjectField(env, type_class,
            (*env)->GetStaticFieldID(env, type_class, m->type, "Lcom/telvofen/time/common/smartmemo/Match$Type;"));
        jstring matched = (*env)->NewString(env, chars + m->index, m->length);
        (*env)->SetObjectField(env, match, type_field, type);
        (*env)->SetIntField(env, match, index_field, m->index);
        (*env)->SetObjectField(env, match, text_field, matched);
        (*env)->SetFloatField(env, match, value_field, m->value);
        (*env)->SetBooleanField(env, match, valid_field, m->valid ? JNI_TRUE : JNI_FALSE);
        (*env)->SetFloatField(env, match, score_field, m->score);
        (*env)->SetObjectField(env, match, match_id_field, m->id ? m->id : empty);
        (*env)->SetObjectField(env, match, match_parent_field, m->parentId ? m->parentId : empty);
        (*env)->SetObjectArrayElement(env, result, i, match);
        (*env)->DeleteLocalRef(env, match);
        (*env)->DeleteLocalRef(env, type);
        (*env)->DeleteLocalRef(env, matched);
    }
    (*env)->ReleaseStringChars(env, text, chars);
    free(matches.items);
    return result;
}

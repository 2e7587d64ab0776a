/*
 * Builds display captions for billable categories and filter settings. getBillableCategoryName
 * reads the stored category name for a billable type from the DAO and passes it to
 * getBillableName. That method prefers a translation of the stored name and falls back to the
 * type's default caption when the name is empty. getFilterCaption joins a released-status caption
 * and a billable-status caption with a comma. The billable part comes from
 * createBillableStatusCaption, which picks the FILTER_NO or FILTER_ONLY format depending on which
 * of the three billable flags the filter needs.
 */
package com.telvofen.time.service.impl;

import android.text.TextUtils;

import com.telvofen.time.core.model.DataFilter;
import com.telvofen.time.core.model.entity.Billable;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;
import com.telvofen.time.core.utils.FilterUtils;
import com.telvofen.time.core.utils.TelvoFenLoggerFactory;
import com.telvofen.time.core.utils.StringUtils;
import com.telvofen.time.dao.AbstractDatabaseService;
import com.telvofen.time.service.BillableService;
import com.telvofen.time.utils.ExceptionHandler;

import org.apache.log4j.Logger;

public class BillableServiceImpl extends AbstractDatabaseService implements BillableService {
    public static final int BILLABLE_STATUS     = 0;
    public static final int RELEASED_STATUS     = 1;

    private static final Logger LOG =
            Logger.getLogger(BillableServiceImpl.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

    /**
     * The private constructor means other classes cannot create instances with new.
     */
    private BillableServiceImpl() {}

    @Override
    public String getBillableCategoryName(Billable.BillableType billableType) {
        // Any exception, including the NullPointerException from a null billableType, is passed to
        // ExceptionHandler and the method returns null.
        try {
            final String categoryName = getDatabaseHelper().getBillableCategoryDAO().getBillableCategoryName(billableType.getCategoryId());
            switch (billableType) {
                case BILLABLE:
                    return getBillableName(categoryName, Translations.BILLABLE_CAPTION);
                case NON_BILLABLE:
                    return getBillableName(categoryName, Translations.NON_BILLABLE_CAPTION);
                case OTHER:
                    return getBillableName(categoryName, Translations.PRO_BONO_CAPTION);
            }
            // Reached for any type not matched above; the stored name is returned untranslated.
            return categoryName;
        } catch (Exception e) {
            ExceptionHandler.handleException(LOG, e);
            return null;
        }
    }

    /**
     * An empty stored name gives the default caption, translated and upper-cased. Otherwise the
     * stored name itself is used as a translation key. The raw name is kept when the translation
     * is empty, equals the "<UNKNOWN>" marker, or the lookup throws. For example, a stored name
     * with no translation comes back unchanged.
     */
    private String getBillableName(final String billableName, final Translations name) {
        if (TextUtils.isEmpty(billableName)) {
            return TranslationService.getTranslation(name).toUpperCase();
        }

        try {
            final String translation = TranslationService.getTranslation(billableName);
            return !TextUtils.isEmpty(translation) && !"<UNKNOWN>".equals(translation) ? translation : billableName;
        } catch (Exception e) {
            return billableName;
        }
    }

    @Override
    public String getFilterCaption(DataFilter dataFilter) {
        String billableStatusFilterCaption = "";

        // With both flags set the result is the released caption, then ", ", then the billable
        // caption. With neither flag set it is the empty string.
        if (dataFilter.isReleasedStatusApplyed()) {
            billableStatusFilterCaption += FilterUtils.createReleasedStatusCaption(dataFilter);
        }
        if (dataFilter.isBillableStatusApply()) {
            if (!TextUtils.isEmpty(billableStatusFilterCaption)) {
                billableStatusFilterCaption += ", ";
            }
            billableStatusFilterCaption += createBillableStatusCaption(dataFilter);
        }

        return billableStatusFilterCaption;
    }

    /**
     * Each branch names the one category that stands out. When exactly two of the three flags are
     * set, the missing category goes into the FILTER_NO format; when exactly one is set, that
     * category goes into the FILTER_ONLY format. For example, needing billable and non-billable
     * but not other formats the OTHER category name with FILTER_NO.
     */
    private String createBillableStatusCaption(DataFilter dataFilter) {
        String statusCaptionFormat = TranslationService.getTranslation(Translations.FILTER_NO);
        String statusCaptionOnlyFormat = TranslationService.getTranslation(Translations.FILTER_ONLY);
        if (dataFilter.needBillable() && dataFilter.needNonbillable() && !dataFilter.needOther()) {
            String category = getBillableCategoryName(Billable.BillableType.OTHER);
            // getBillableCategoryName returns null on failure, so a null or empty name falls back
            // to the plain translated caption, which is not upper-cased here.
            if (TextUtils.isEmpty(category)) {
                category = TranslationService.getTranslation(Translations.PRO_BONO_CAPTION);
            }
            return StringUtils.format(statusCaptionFormat, category);
        } else if (dataFilter.needBillable() && !dataFilter.needNonbillable() && dataFilter.needOther()) {
            String category = getBillableCategoryName(Billable.BillableType.NON_BILLABLE);
            if (TextUtils.isEmpty(category)) {
                category = TranslationService.getTranslation(Translations.NON_BILLABLE_CAPTION);
            }
            return StringUtils.format(statusCaptionFormat, category);
        } else if (!dataFilter.needBillable() && dataFilter.needNonbillable() && dataFilter.needOther()) {
            String category = getBillableCategoryName(Billable.BillableType.BILLABLE);
            if (TextUtils.isEmpty(category)) {
                category = TranslationService.getTranslation(Translations.BILLABLE_CAPTION);
            }
            return StringUtils.format(statusCaptionFormat, category);
        } else if (!dataFilter.needBillable() && !dataFilter.needNonbillable() && dataFilter.needOther()) {
            String category = getBillableCategoryName(Billable.BillableType.OTHER);
            if (TextUtils.isEmpty(category)) {
                category = TranslationService.getTranslation(Translations.PRO_BONO_CAPTION);
            }
            return StringUtils.format(statusCaptionOnlyFormat, category);
        } else if (dataFilter.needBillable() && !dataFilter.needNonbillable() && !dataFilter.needOther()) {
            String category = getBillableCategoryName(Billable.BillableType.BILLABLE);
            if (TextUtils.isEmpty(category)) {
                category = TranslationService.getTranslation(Translations.BILLABLE_CAPTION);
            }
            return StringUtils.format(statusCaptionOnlyFormat, category);
        } else if (!dataFilter.needBillable() && dataFilter.needNonbillable() && !dataFilter.needOther()) {
            String category = getBillableCategoryName(Billable.BillableType.NON_BILLABLE);
            if (TextUtils.isEmpty(category)) {
                category = TranslationService.getTranslation(Translations.NON_BILLABLE_CAPTION);
            }
            return StringUtils.format(statusCaptionOnlyFormat, category);
        }
        // When all three flags or none are set, no branch matches and the caption is empty.
        return "";
    }

}

/*
 * Turns e-billing status XML into severity-tagged messages and renders them as styled text for
 * display. getEbillingStatus reads the status timestamp and message elements, adds a
 * passed-validation line when there are no messages, and sorts them most severe first. buildStatus
 * serialises the messages as li and font markup. parseEbillingStatus feeds that markup to
 * Html.fromHtml with ListTagHandler, which bullets each item. concatEntryStatusWithEbillingStatus
 * places the result under a translated caption after an entry's own status text.
 */
package com.telvofen.time.core.utils;

import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Xml;

import com.telvofen.time.core.model.entity.Entry;
import com.telvofen.time.core.settings.SettingsService;
import com.telvofen.time.core.translations.TranslationService;
import com.telvofen.time.core.translations.Translations;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class EbillingStatusUtils {
	/**
	 * Declaration order matters: the sort in getEbillingStatus ranks by ordinal, so ERROR comes
	 * first and INFO last.
	 */
	public enum SeverityType {
		INFO,
		WARNING,
		ERROR
	}

	public static class Message {
		private final String message;
		private final SeverityType severityType;

		public Message(SeverityType severityType, String message) {
			this.severityType = severityType;
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public SeverityType getSeverityType() {
			return severityType;
		}
	}

	/**
	 * Holds parsed messages plus the raw timestamp attribute, which getEbillingStatus sets
	 * directly and buildStatus formats for display.
	 */
	public static class EbillingStatus {
		private List<Message> messages = new ArrayList<Message>();
		private String timeStamp;

		public void add(SeverityType severity, String message) {
			messages.add(new Message(severity, message));
		}

		/**
		 * Reflects the global e-billing setting, not whether any messages were parsed.
		 */
		public boolean exist() { return SettingsService.isEBillingHubEnabled(); }

		/**
		 * Each message becomes an li holding a font element, with a br between items but not after
		 * the last. Non-error messages also get the translated passed caption and the formatted
		 * timestamp. For example [ERROR "a", INFO "b"] yields li/font "a", then br, then li/font
		 * "b caption: time".
		 */
		public String buildStatus() throws IllegalArgumentException, IllegalStateException, IOException {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);

			if (messages.size() > 0) {
				for (int i = 0; i < messages.size(); i++) {
					serializer.startTag(null, "li");
					serializer.startTag(null, "font");

					if (messages.get(i).severityType != SeverityType.ERROR) {
						serializer.text(messages.get(i).message +
								" " +
								TranslationService.getTranslation(Translations.PASSED_EBH_VALIDATION_CAPTION) +
								": " +
								DateUtils.getDateTimeInLocalFormat(DateUtils.getDateTimeFromEBHStatus(timeStamp)));
					} else {
						serializer.text(messages.get(i).message);
					}
					serializer.endTag(null, "font");
					serializer.endTag(null, "li");
					if (i < messages.size() - 1) {
						serializer.startTag(null, "br");
						serializer.endTag(null, "br");
					}
				}
			} else {
				// Reached only for an empty list, for example when parsing threw before the
				// fallback message was added; writes a bare font element without li.
				addMessageToXml(serializer, new Message(SeverityType.INFO,
						 TranslationService.getTranslation(Translations.PASSED_EBH_VALIDATION_CAPTION) + " "+
						DateUtils.getDateTimeInLocalFormat(DateUtils.getDateTimeFromEBHStatus(timeStamp))));
			}
			// startDocument was never called, so no XML declaration is written; endDocument closes
			// any open tags and flushes into the writer.
			serializer.endDocument();
			return writer.toString();
		}

		private void addMessageToXml(XmlSerializer serializer, Message message) throws IllegalArgumentException, IllegalStateException, IOException {
			serializer.startTag(null, "font");
			serializer.text(message.message);
			serializer.endTag(null, "font");
		}

		public List<Message> getMessages() {
			return messages;
		}

		/**
		 * Keeps the list's order, which within one severity is document order.
		 */
		public List<Message> getMessagesBySeverity(SeverityType severity) {
			List<Message> messagesBySeverity = new ArrayList<Message>();
			for (Message message : messages) {
				if (message.severityType == severity) { messagesBySeverity.add(message); }
			}
			return messagesBySeverity;
		}

		/**
		 * After the sort the first message is the most severe; INFO is returned when the setting
		 * is off or no message exists.
		 */
		public SeverityType getPrimarySeverity() {
			return exist() && !messages.isEmpty() ? messages.get(0).severityType : SeverityType.INFO;
		}
	}

	/**
	 * Element and attribute names expected in the status XML.
	 */
	private static final String STATUS = "status";
	private static final String TIMESTAMP = "timestamp";
	private static final String MESSAGE = "message";
	private static final String SEVERITY = "severity";

	private static final Logger LOG = Logger.getLogger(EbillingStatusUtils.class.getSimpleName(), TelvoFenLoggerFactory.getInstance());

	/**
	 * Any exception, such as null input, malformed XML or a missing or unknown severity, is logged
	 * and ends parsing, keeping messages read so far; the sort below still runs.
	 */
	public static EbillingStatus getEbillingStatus(String EbillingStatXML) {
		EbillingStatus ebillingStatus = new EbillingStatus();
		try {
			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setInput(new StringReader(EbillingStatXML));
			int event = xmlPullParser.getEventType();
			// Holds the severity of the last message start tag until its text arrives; text seen
			// while it is null, such as whitespace between elements, is ignored.
			SeverityType categoryType = null;

			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					if (xmlPullParser.getName().equals(STATUS)) {
						ebillingStatus.timeStamp = xmlPullParser.getAttributeValue(null, TIMESTAMP);
					} else if (xmlPullParser.getName().equals(MESSAGE)) {
						// Locale.US keeps the upper-casing independent of the device locale, so
						// "warning" always maps to WARNING.
						categoryType = SeverityType.valueOf(xmlPullParser.getAttributeValue(null, SEVERITY).toUpperCase(Locale.US));
					}
				}
				else if (event == XmlPullParser.TEXT) {
					if (categoryType != null) {
						ebillingStatus.add(categoryType, xmlPullParser.getText());
						// Cleared so only the first text chunk after a message tag is recorded.
						categoryType = null;
					}
				}

				event = xmlPullParser.next();
			}

			//if status validation is passed
			if (ebillingStatus.messages.isEmpty()) {
				// Not reached when parsing threw, so a failed parse can return an empty list.
				String statusDate = DateUtils.getDateTimeInLocalFormat(DateUtils.getDateTimeFromEBHStatus(ebillingStatus.timeStamp));
				ebillingStatus.add(SeverityType.INFO, TranslationService.getTranslation(Translations.PASSED_EBH_VALIDATION_CAPTION) + " " + statusDate);
			}

		} catch (Exception e) {
			LOG.error(e.getMessage());
		}
		// Sorts by descending ordinal, so ERROR precedes WARNING and WARNING precedes INFO;
		// Collections.sort is stable, keeping document order within a severity.
		Collections.sort(ebillingStatus.getMessages(), new Comparator<Message>() {
			@Override
			public int compare(Message item1, Message item2) {
				int severity1 = item1.severityType.ordinal();
				int severity2 = item2.severityType.ordinal();
				if (severity1 == severity2) {
					return 0;
				} else if (severity1 > severity2) {
					return -1;
				} else {
					return 1;
				}
			}
		});
		return ebillingStatus;
	}

	/**
	 * Returns an empty builder if building or rendering the markup fails.
	 */
	public static SpannableStringBuilder parseEbillingStatus(String EbillingStatXML) {
		SpannableStringBuilder noWarnings = new SpannableStringBuilder();
		try {
			EbillingStatus ebillingStatus = getEbillingStatus(EbillingStatXML);

			// A fresh ListTagHandler per call makes its toggle start at an opening tag.
			return new SpannableStringBuilder(Html.fromHtml(ebillingStatus.buildStatus(), null, new ListTagHandler()));

		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
		return noWarnings;
	}

	/**
	 * Entry status text comes first, then a newline only when both parts exist, then the
	 * translated caption with a colon and newline, and then the rendered e-billing text; empty or
	 * null parts are left out.
	 */
	public static CharSequence concatEntryStatusWithEbillingStatus(Entry entry) {
		SpannableStringBuilder entryStatus = new SpannableStringBuilder();
		String statusXML = entry.getStatus();
		String ebillingStatXML = entry.getEBillingStatus();
		boolean ebillingStatusExist = !android.text.TextUtils.isEmpty(ebillingStatXML);
		if (!android.text.TextUtils.isEmpty(statusXML)) {
			entryStatus.append(statusXML);
			if (ebillingStatusExist) {
				entryStatus.append('\n');
			}
		}
		if (ebillingStatusExist) {
			String ebillingJone = TranslationService.getTranslation(Translations.EBILLING_STATUS_CAPTION) + ":\n";
			CharSequence colorizedStatus = parseEbillingStatus(ebillingStatXML);
			entryStatus.append(ebillingJone + colorizedStatus);
		}
		return entryStatus;
	}

	// Prefixes each list item with a bullet, since Html.fromHtml does not render <li>
	private static class ListTagHandler implements Html.TagHandler {

		/**
		 * Html.fromHtml calls handleTag for both the opening and the closing li, so this toggle
		 * appends the bullet only on the first call of each pair.
		 */
		boolean first = true;

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			if (tag.equals("li")) {
				if (first){
					output.append("\t\u2022  ");
					first = false;
				} else {
					first = true;
				}
			}
		}
	}
}

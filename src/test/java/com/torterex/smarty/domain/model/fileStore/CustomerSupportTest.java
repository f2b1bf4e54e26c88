/*
 * Checks how support data is picked from a JSON document. The content is chosen by the default
 * locale's language and the phone number by its country. Each falls back to the document's default
 * codes when there is no match. The locale is changed during the tests and put back after each
 * one.
 */
package com.torterex.smarty.domain.model.fileStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torterex.common.exception.CheckedExceptionDecorator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** The support data: content by the device language, phone by its country, each falling back to the defaults. */
@RunWith(RobolectricTestRunner.class)
public class CustomerSupportTest {
    /**
     * Written with single quotes for readability; parse swaps them for double quotes before the
     * JSON is read. German and English content, and US and German phone numbers.
     */
    private static final String DATA = "{'version':2,'default_language_code':'en','default_country_code':'US',"
            + "'content_by_language':["
            + "{'language_code':'en','contact':{'title':'Contact','phone':{'title':'Call'}},'sections':[]},"
            + "{'language_code':'de','contact':{'title':'Kontakt','phone':{'title':'Anrufen'}},'sections':[]}],"
            + "'contact_by_region':[{'country_code':'US','phone_number':'+1 555'},{'country_code':'DE','phone_number':'+49 30'}]}";

    /**
     * Captured when the test instance is made, so that restoreLocale can undo the changes each
     * test makes.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    private static CustomerSupport parse(String json) throws CheckedExceptionDecorator {
        return CustomerSupport.newInstance(new ByteArrayInputStream(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8)));
    }

    private static String contentFor(Locale locale, String json) throws CheckedExceptionDecorator {
        Locale.setDefault(locale);
        // The content is picked from the default locale at call time, so the locale must be set
        // before this call.
        CustomerSupport.Content c = parse(json).getContentForCurrentLocale();
        return c.contact.title + " " + c.contact.phone.number;
    }

    @Test
    public void picksTheDeviceLanguageAndCountryElseTheDefaults() throws Exception {
        // A French locale has no content and no region, so both fall back to the defaults, en and
        // US. An Austrian German locale keeps the German text but takes the US number.
        assertEquals("Kontakt +49 30", contentFor(Locale.GERMANY, DATA));
        assertEquals("Contact +1 555", contentFor(Locale.FRANCE, DATA));
        assertEquals("Kontakt +1 555", contentFor(new Locale("de", "AT"), DATA));
        // With the region list removed, the content is still found but its phone number stays
        // null, and concatenation prints it as "null".
        assertEquals("Contact null", contentFor(Locale.US, DATA.replaceAll(",'contact_by_region':\\[.*\\]", "")));
        // With no content entries at all, the lookup returns null instead of throwing.
        assertNull(parse("{'default_language_code':'en'}").getContentForCurrentLocale());
    }

    @Test
    public void refusesDataThatIsNotJson() {
        try {
            parse("{'version':2,'content_by_language':[");
            // fail throws an AssertionError, which the catch below does not take, so the test
            // fails if the parse succeeds.
            fail();
        } catch (CheckedExceptionDecorator expected) {
        }
    }
}

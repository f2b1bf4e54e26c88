package com.torterex.wsdk.domain.camera.connection.mdns;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * The MDNS TXT record spec uses a byte to specify the length of a sequence of
 * ASCII characters that follow. The sequence of characters is an ASCII string
 * of one of two forms: <"a"> or <"a"="b">. In the first form, the sequence is a
 * name with no value. In the second form, the sequence is a name with a value.
 * After the length-indicated number of ASCII characters, the length specifier
 * comes again.
 */
public class MDnsTxtParser
{
    /**
     * Given a byte array, which is assumed to follow the MDNS TXT
     * specification, this method will return a map that contains
     * all the name/value pairs indicated in the TXT fields. If the 
     * message is not compliant with the MDNS TXT specification, the 
     * return value will be "null". If a well-formed TXT record 
     * contains no pairs, the map will contain zero entries.
     * @param txt listing of ASCII characters compliant with MDNS TXT
     * @return collection of pairs, or null if TXT was invalid
     */
    public HashMap<String, String> parseTxt(byte[] txt)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        // Empty input skips the loop and returns an empty map.
        int cur = 0, max = txt.length;
        while(cur < max)
        {
            // Length byte is unsigned
            int len = txt[cur++] & 0xff;
            // A length running past the end invalidates the whole record, e.g. a length byte of 5
            // with only 3 bytes left.
            if(cur + len > max)
            {
                result = null;
                break;
            }
            // A zero length byte gives an empty pair, which parsePair rejects, so the whole result
            // becomes null.
            byte[] pair = new byte[len];
            for(int i = 0; i < len; i++)
            {
                pair[i] = txt[cur++];
            }
            if(!parsePair(pair, result))
            {
                result = null;
                break;
            }
        }
        return result;
    }
    
    private boolean parsePair(byte[] pair, HashMap<String, String> map)
    {
        boolean valid = false;
        // Decoded as UTF-8, which leaves plain ASCII unchanged.
        String asciiString = new String(pair, Charset.forName("UTF-8"));
        // A name-only entry is stored with an empty value; otherwise the first '=' splits name from
        // value, and an empty key or value ("=b", "a=") returns false.
        String[] pairSplit = asciiString.split("=", 2);
        if(pairSplit.length == 1 && pairSplit[0].trim().length() != 0)
        {
            map.put(pairSplit[0].trim(), "");
            valid = true;
        }
        else if(pairSplit.length == 2)
        {
            String key = pairSplit[0].trim();
            String value = pairSplit[1].trim();
            if(key.length() != 0 && value.length() != 0)
            {
                // A repeated key overwrites the earlier value.
                map.put(key, value);
                valid = true;
            }
        }
        return valid;
    }
}

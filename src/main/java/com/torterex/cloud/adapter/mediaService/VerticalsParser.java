/*
 * Reads a JSON object whose keys are numeric vertical ids and whose values are description strings
 * into a list of Vertical models, in the order the pairs appear. Any read, shape or number error
 * becomes a ParseException, and the reader is closed on every path.
 */
package com.torterex.cloud.adapter.mediaService;

import android.util.JsonReader;

import com.torterex.cloud.adapter.mediaService.model.Vertical;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * To get all available verticals and their descriptions
 */
public class VerticalsParser {

    /**
     * For example {"12":"Outdoor"} yields one Vertical with id 12; a key such as "abc" or a nested
     * object or array as a value ends in ParseException.
     */
    public List<Vertical> parse(InputStream in) throws ParseException {
        JsonReader reader = new JsonReader(new InputStreamReader(in));
        reader.setLenient(true);
        ArrayList<Vertical> verticals = new ArrayList<>();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String nextId = reader.nextName();
                String nextDescription = reader.nextString();
                verticals.add(new Vertical.Builder()
                        .setVerticalsId(Integer.valueOf(nextId))
                        .setDescription(nextDescription)
                        .build());
            }
            reader.endObject();
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            // The original exception is dropped and -1 is given as the error offset.
            throw new ParseException("Could Not Parse JSON", -1);
        } finally {
            try {
                // Closing the JsonReader also closes the given InputStream; a failure while
                // closing is ignored.
                reader.close();
            } catch (IOException e) {
            }
        }

        return verticals;
    }
}

/*
 * Helpers for the cloud services: UTC date parsing and formatting, list transforms that skip
 * nulls, building query maps, collecting public String fields by reflection, and expanding media
 * URI templates. Dates use the pattern yyyy-MM-dd HH:mm:ss Z in the US locale and UTC. Null and
 * unparseable dates both become DEFAULT_DATE, the epoch.
 */
package com.torterex.cloud.adapter;

import com.damnhandy.uri.template.UriTemplate;
import com.torterex.cloud.proxy.codegen.MediaService;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CloudUtil
{
    private static final String TIME_ZONE = "UTC";

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss Z";

    public static final Date DEFAULT_DATE = new Date(0);

    
    public static Date parseUTCDate(String date)
    {
        return parseDate(createSimpleDateFormat(), date);
    }

    public static Date parseDate(SimpleDateFormat format, String date)
    {
        Date result;
        // A null date returns the epoch rather than reaching parse, matching what a ParseException
        // produces.
        if (date == null)
        {
            return DEFAULT_DATE;
        }

        try
        {
            result = format.parse(date);
        }
        catch (ParseException e)
        {
            result = DEFAULT_DATE;
        }

        return result;
    }

    public static String toUTC(Date date)
    {
        return createSimpleDateFormat().format(date);
    }

    public interface ITransform<TSource, TResult>
    {
        TResult transform(TSource source);
    }

    public static class IdentityTransform<T> implements
            ITransform<T, T>
    {
        @Override
        public T transform(T source)
        {
            return source;
        }

    }

    /**
     * Null elements are dropped, so the result can be shorter than the input; a null source array
     * throws when iterated.
     */
    public <TResult, TSource> List<TResult> transform(TSource[] source, ITransform<TSource, TResult> transformer)
    {
        List<TResult> result = new ArrayList<TResult>();

        for (TSource data : source)
        {
            if (data != null)
                result.add(transformer.transform(data));
        }

        return result;
    }

    public <TResult, TSource> List<TResult> transform(Collection<TSource> source, ITransform<TSource, TResult> transformer)
    {
        List<TResult> result = new ArrayList<TResult>();

        for (TSource data : source)
        {
            if (data != null)
                result.add(transformer.transform(data));
        }

        return result;
    }

    public static Map<String, String> buildQueryMap(String... keyValues)
    {
        // An odd count throws. Pairs are read as key then value, so ("a","1","b","2") gives {a=1,
        // b=2). Each key is first put with an empty value and then overwritten on the next index,
        // and a repeated key keeps its last value.
        if ((keyValues.length % 2) != 0)
        {
            throw new IllegalArgumentException(
                    "Must pass arguments in pattern: key,value,key,value");
        }

        HashMap<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < keyValues.length; i++)
        {
            if (i % 2 == 0)
                result.put(keyValues[i], "");
            else
                result.put(keyValues[i - 1], keyValues[i]);
        }

        return result;
    }

    public static <T> Map<String, Object> getAssignedFieldsAsMap(T obj)
    {
        Map<String, Object> result = new HashMap<String, Object>();

        Class<? extends Object> clazz = obj.getClass();
        // getFields returns public fields only, inherited ones included. Only String-typed fields
        // holding a non-null value end up in the map, keyed by field name.
        for (Field field : clazz.getFields())
        {
            if (!field.getType().equals(String.class))
                continue;

            String value;
            try
            {
                Object oValue = field.get(obj);
                if (oValue == null)
                    continue;
                value = (String) oValue;
            }
            catch (IllegalAccessException e)
            {
                continue;
            }
            catch (IllegalArgumentException e)
            {
                continue;
            }
            result.put(field.getName(), value);
        }
        
        return result;
    }

    public static String urlFromTemplate(String uriTemplate,
    		MediaService.MediaObj media) {
    	// gumi stays null unless the whole urls.source.format chain is present; the template is
    	// then expanded with the id and gumi variables.
    	String gumi = null;
		if (media.urls != null &&
				media.urls.source != null &&
				media.urls.source.format != null) {
			gumi = media.urls.source.format.gumi;
		}
    	
    	return UriTemplate
			    .fromTemplate(uriTemplate)
			    .set("id", media.id)
			    .set("gumi", gumi)
    			.expand();
    }
    
    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * callers.
     */
    private static SimpleDateFormat createSimpleDateFormat()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat(FORMAT,
                Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        return dateFormat;
    }

}

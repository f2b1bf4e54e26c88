package com.torterex.cloud.proxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import retrofit.http.RestMethod;

/**
 * Retrofit's own DELETE carries no body, so this RestMethod marks DELETE with hasBody true.
 */
public class CustomRetrofitAnnotations {
  /**
   * Designate an endpoint for a DELETE request to include a HTTP body.
   */
  @Target(ElementType.METHOD)
  @Retention(RetentionPolicy.RUNTIME)
  @RestMethod(value = "DELETE", hasBody = true)
  public @interface DELETE_WITH_BODY {
    /**
     * Relative path of the endpoint, as with the built-in method annotations.
     */
    String value();
  }
}

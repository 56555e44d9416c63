/*
 * Base request type for calls made through the DriveRealtime client, built on the Google API
 * client's JSON request class. Each @Key field is sent as a query parameter of the request. Each
 * setter returns the request, so calls can be chained before execute. The overrides narrow the
 * inherited return types to DriveRealtimeRequest, and the client getter to DriveRealtime.
 */
package com.valdevel.collaboration.server;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

public abstract class DriveRealtimeRequest<T> extends AbstractGoogleJsonClientRequest<T> {
  @Key
  
  private String alt;
  @Key
  
  private String fields;
  @Key
  
  private String key;
  /**
   * The field oauthToken is sent under the parameter name oauth_token.
   */
  @Key("oauth_token")
  
  private String oauthToken;
  @Key
  
  private Boolean prettyPrint;
  @Key
  
  private String quotaUser;
  @Key
  
  private String userIp;

  
/**
 * method is the HTTP method and uriTemplate the path expanded against the client's URLs. content
 * is the request body, and the JSON response is parsed into responseClass.
 */
public DriveRealtimeRequest(DriveRealtime client, String method, String uriTemplate, Object content, Class<T> responseClass) {
    super(client, method, uriTemplate, content, responseClass);
    
  }

  
  public String getAlt() {
    return alt;
  }
  
  
  public DriveRealtimeRequest<T> setAlt(String alt) {
    
    this.alt = alt;
    return this;
  }
  
  public String getFields() {
    return fields;
  }
  
  
  public DriveRealtimeRequest<T> setFields(String fields) {
    
    this.fields = fields;
    return this;
  }
  
  public String getKey() {
    return key;
  }
  
  
  public DriveRealtimeRequest<T> setKey(String key) {
    
    this.key = key;
    return this;
  }
  
  public String getOauthToken() {
    return oauthToken;
  }
  
  
  public DriveRealtimeRequest<T> setOauthToken(String oauthToken) {
    
    this.oauthToken = oauthToken;
    return this;
  }
  
  public Boolean getPrettyPrint() {
    return prettyPrint;
  }
  
  
  public DriveRealtimeRequest<T> setPrettyPrint(Boolean prettyPrint) {
    
    this.prettyPrint = prettyPrint;
    return this;
  }
  
  public String getQuotaUser() {
    return quotaUser;
  }
  
  
  public DriveRealtimeRequest<T> setQuotaUser(String quotaUser) {
    
    this.quotaUser = quotaUser;
    return this;
  }
  
  public String getUserIp() {
    return userIp;
  }
  
  
  public DriveRealtimeRequest<T> setUserIp(String userIp) {
    
    this.userIp = userIp;
    return this;
  }

  /**
   * The cast holds because the constructor only accepts a DriveRealtime client.
   */
  @Override
  public final DriveRealtime getAbstractGoogleClient() {
    return (DriveRealtime) super.getAbstractGoogleClient();
  }

  @Override
  public DriveRealtimeRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (DriveRealtimeRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  @Override
  public DriveRealtimeRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (DriveRealtimeRequest<T>) super.setRequestHeaders(headers);
  }

  /**
   * Sets a parameter that has no field of its own; the cast keeps chained calls typed as this
   * class.
   */
  @Override
  public DriveRealtimeRequest<T> set(String parameterName, Object value) {
    return (DriveRealtimeRequest<T>) super.set(parameterName, value);
  }
}

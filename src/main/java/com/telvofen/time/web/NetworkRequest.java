/*
 * Mutable holder for one HTTP call: method, URL, body bytes and headers keyed by name.
 * HttpTransport fills it through setters and header appliers, and HttpNetworkConnection reads it
 * back when sending.
 */
package com.telvofen.time.web;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NetworkRequest 
{
	//request body
    private byte[] data;

    private Methods method;
    
    private URL url;

    /**
     * Keyed by header name, so setting the same name twice keeps only the last value, and
     * iteration order is unspecified.
     */
    private Map<String, String> headers = new HashMap<>();
    
    public NetworkRequest(URL url, Methods method, byte[] data)
    {    	
        this.url = url;
        this.method = method;
        this.data = data;
    }
    
    /**
     * Leaves url, method and data null. Callers must set url and method before execution, because
     * HttpNetworkConnection dereferences both.
     */
    public NetworkRequest()
    {
    	
    }

    public Methods getMethod() {
        return method;
    }

    public void setMethod(Methods method) {
        this.method = method;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }    
       
    /**
     * Raw and known headers share one map, so a raw key equal to a KnownHeaders name replaces that
     * header, or is replaced by it.
     */
    public void setRawHeader(String key, String value) {
    	headers.put(key, value);
    }
    
    public void setHeader(NetworkRequest.KnownHeaders key, String value) {
    	this.headers.put(key.toString(), value);
    }
    
    /**
     * Returns the map's live entry set, so changes made through it alter this request's headers.
     */
    public Set<Map.Entry<String,String>> headers(){
    	return headers.entrySet();
    }

    /**
     * toString gives the header name sent on the wire, which setHeader uses as the map key.
     */
    public enum KnownHeaders {
        AUTHORIZATION("Authorization"),
        DATABASE_ALIAS("Database"),
        APPLICATION_NAME_PARAM("Application"),
        APP_VERSION("Application-Version"),
        DEVICE_ID("Device-Id"),
        REGISTRATION_ID("Registration-Id"),
        CONTENT_TYPE("Content-Type"),
        ACCEPT_ENCODING("Accept-Encoding"),
        CONTENT_ENCODING("Content-Encoding"),
        DEVICE_DETAILS("DeviceDetails"),
        APP_DETAILS("AppDetails"),
        CLIENT_ID("Client_Id"),
        TIME_ZONE("TimeZone"),
        OS_NAME("OSName"),
        OS_VERSION("OSVersion"),
        LANGUAGE("Language"),
        MODEL("Model"),
        NAME("Name"),
        VERSION("Version");

        private final String header;

        private KnownHeaders(String header) {
            this.header = header;
        }

        public String toString() {
            return header;
        }
    }

}

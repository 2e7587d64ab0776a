/*
 * Opens a connection for a NetworkRequest, sets an optional HTTPS hostname verifier, the POST
 * method, the connect timeout and the headers, and writes any body. It then hands the status,
 * message, headers and error stream to the response status validator before wrapping the input
 * stream in a NetworkResponse. Because validation runs first, any exception the validator throws
 * stops execution before a response is built.
 */
package com.telvofen.time.web;

import com.telvofen.time.core.exception.WebServiceException;
import com.telvofen.time.core.model.NetworkResponse;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class HttpNetworkConnection extends INetworkConnection {

    private final HostnameVerifier verifier;

    public HttpNetworkConnection(IResponseStatusValidator responsestatusValidator, HostnameVerifier verifier) {
        this.responsestatusValidator = responsestatusValidator;
        this.verifier = verifier;
    }
    
    
	public NetworkResponse execute(NetworkRequest request, int timeout) throws IOException, WebServiceException {
        
        HttpURLConnection connection = (HttpURLConnection) request.getUrl().openConnection();
        // A null verifier leaves the connection's default hostname check in place, and plain HTTP
        // connections never get one.
        if (verifier != null && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(verifier);
        }
       
        // Only POST changes the method, so GET relies on the connection's default. setDoOutput
        // must be true before getOutputStream can be used for the body.
        if (request.getMethod().requestType() == Methods.RequestType.POST) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
        }
        
        // Only the connect timeout is set, and the read timeout is left untouched.
        connection.setConnectTimeout(timeout);   
        for (Map.Entry<String, String> entry : request.headers()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
       
        // A null body means nothing is written.
        if (request.getData() != null) {
            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(request.getData());
            os.flush();
            os.close();
        } 
        
        responsestatusValidator.validate(connection.getResponseCode(), connection.getResponseMessage(), connection.getHeaderFields(), connection.getErrorStream());
        
        NetworkResponse response = new NetworkResponse(connection.getInputStream(), connection.getResponseCode(), connection.getResponseMessage());
        return response;
    }
}

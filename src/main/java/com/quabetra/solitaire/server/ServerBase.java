/*
 * Base class for the app's HTTP requests. A subclass supplies getTag and usually getUrl and
 * handleResponse, may hook into configure or writeExtra, and is then run as a Runnable. run calls
 * sendRequest up to maxRetries + 1 times. Each attempt uses performRequest to open the connection,
 * send a GET or a multipart POST, and buffer a 200, 201 or 206 body into response. A non-empty
 * body goes to handleResponse. Failures become a responseCode and an error message; timeouts, an
 * unavailable server, empty replies and TLS failures are retried. onStarted is posted each attempt
 * and the final code reaches the listener, both through QuabetraApp.post.
 */
package com.quabetra.solitaire.server;

import android.text.TextUtils;

import com.quabetra.solitaire.Debugging;
import com.quabetra.solitaire.QuabetraApp;
import com.quabetra.solitaire.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

public abstract class ServerBase implements Runnable {
	/**
	 * One buffer from the read loop; length holds how many bytes of data are valid, since the last
	 * read is usually short.
	 */
	private static class Chunk {
		byte[] data = null;
		int length = 0;
	}
	
    HttpRequestListener listener = null;
    /**
     * Both timeouts are in milliseconds, one minute each.
     */
    private int readTimeout = 60000;
    private int connectTimeout = 60000;
    /**
     * Counts retries, not attempts, so run tries at most six times.
     */
    private int maxRetries = 5;
    /**
     * When true, a reply with no bytes counts as success and handleResponse is skipped.
     */
    private boolean allowEmpty = false;
    /**
     * Set by the connection or by sendRequest's catch blocks; run's retry decision and the
     * listener both read it.
     */
    int responseCode = 0;
    private int bytesRead = 0;
    private boolean sendBody = true;
    boolean multipart = false;
    private boolean acceptGzip = false;
    protected boolean authenticate = false;

    private boolean gzipped = false;
    String url = null;
    private String body = null;
    private String contentType = "application/x-www-form-urlencoded;charset=utf-8";
    private boolean hasError = false;
    private String errorMessage = null;

    private String charset = "UTF-8"; 
    private OutputStream outputStream;
    private PrintWriter writer;
    /**
     * A random UUID per instance keeps the multipart delimiter unlikely to occur inside file
     * content.
     */
    private final String boundary;
    /**
     * Holds exactly bytesRead bytes after a successful read; it stays null if nothing was read.
     */
    public byte[] response;
    
    public ServerBase() {
        super();
        boundary = "Boundary-" + UUID.randomUUID();
    }

    public ServerBase(HttpRequestListener listener) {
    	this();
    	this.listener = listener;
	}
    
    protected abstract String getTag();
    
    /**
     * Subclasses cannot override this private method, so body is always empty and a non-multipart
     * request takes the GET branch in performRequest.
     */
    private String getBody() {
        return null;
    }

    /**
     * Returns true to stop retrying: either a non-empty reply was handled, or an empty reply is
     * allowed. Otherwise it returns false with responseCode describing why.
     */
    private boolean sendRequest(boolean skipVerification) {
        try {
            notifyStarted();
            bytesRead = performRequest(getUrl(), skipVerification, getBody());
            Debugging.logDebug(getTag(), "bytes returned=" + bytesRead);
            // handleResponse's return value is ignored; any error it finds travels through
            // setError and responseCode instead.
            if (bytesRead > 0) {
                handleResponse();
                return true;
            }
            if (!allowEmpty) {
                // A missing code or 400 is turned into 204 so run retries it. Other codes, such as
                // 404, keep their value and end the loop.
                if (responseCode <= 0 || responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                    responseCode = HttpURLConnection.HTTP_NO_CONTENT;
                }
                hasError = true;
            } else {
                return true;
            }
        } catch (SocketTimeoutException e) {
            responseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
            Debugging.logWarning(getTag(), "mResponseCode = HttpURLConnection.HTTP_CLIENT_TIMEOUT");
            setError("Request timed out.  Please try again.");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
            Debugging.logWarning(getTag(),  "mResponseCode = HttpURLConnection.HTTP_INTERNAL_ERROR");
            hasError = true;
        } catch (SSLHandshakeException e) {
            responseCode = HttpURLConnection.HTTP_NOT_ACCEPTABLE;
            Debugging.logWarningWithThrowable(getTag(), e);
            setError("Security exception.  Please check your connection and try again.");
        } catch (IOException e) {
            responseCode = HttpURLConnection.HTTP_UNAVAILABLE;
            Debugging.logWarning(getTag(),  "mResponseCode = HttpURLConnection.HTTP_UNAVAILABLE");
            setError("Unable to to complete request, server is unavailable.  Please check your connection.");
            Debugging.logWarningWithThrowable(getTag(), e);
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Debugging.logWarningVmError(getTag(), e);
            hasError = true;
        } catch (Exception e) {
            Debugging.logException(e);
            setError("Unknown error.  Please check your connection and try again.");
        }
        
        return false;
    }
    
    /**
     * Delivered through QuabetraApp.post; exceptions thrown by the listener are caught there, so
     * they cannot reach run.
     */
    private void notifyResponse(final int code) {
    	QuabetraApp.post(new Runnable() {
			@Override
			public void run() {
		        try {
		            if (listener != null)
		                listener.onResponse(ServerBase.this, code);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
			}
    	});
    }
    
    /**
     * Resetting bytesRead and hasError here means each retry starts clean, and only the last
     * attempt's error survives.
     */
    private void notifyStarted() {
        bytesRead = 0;
        hasError = false;
        QuabetraApp.post(new Runnable() {
			@Override
			public void run() {
		        try {
		            if (listener != null)
		                listener.onStarted(ServerBase.this);
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
			}
        });
    }

    private void storeHeaders(Map headers) {
    }
    
    /**
     * The default returns the url field, which RequestDealConfig fills in its constructor;
     * otherwise it returns an empty string, which makes performRequest return 0 bytes.
     */
    protected String getUrl() {
        if (url != null && url.length() > 0)
            return url;
        return "";
    }

    @SuppressWarnings("unused")
	public boolean handleResponse() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ServerBase)) {
            return false;
        }

        ServerBase asi = (ServerBase) o;
        return (((asi.url != null && url != null) ? asi.url.equals(url) : asi.url == url) && ((asi.body != null && body != null) ? asi.body.equals(body) : asi.body == body));
    }

    protected void configure(HttpURLConnection c) {
    	
    }
    
    /**
     * Adds a JSON file part to the multipart request
     * @param fieldName base name of the uploaded file
     * @param fileContent JSON content of the file
     */
    public void addFilePart(String fieldName, String fileContent) {
    	// writer is created only in performRequest's multipart branch, just before writeExtra.
    	// Parts written from writeExtra therefore land before the closing boundary.
    	StringBuilder sb = new StringBuilder();
    	sb.append("\r\n--" + boundary + "\r\n");
        sb.append("Content-Disposition: form-data; name=\"userfile\"; filename=\"" + fieldName + ".json\"\r\n");
        sb.append("Content-Type: application/json;\r\n\r\n");
        sb.append(fileContent);
        Debugging.logDebug(getTag(), sb.toString());
        writer.append(sb);
        writer.flush();
    }
    
    @Override
    public int hashCode() {
        // The hash comes from getKey, which reassigns url and body from getUrl and getBody before
        // hashing.
        return getKey().hashCode();
    }

    public String getErrorMessage() {
        return errorMessage != null ? errorMessage : "";
    }

    public boolean isError() {
        return hasError;
    }
    
    public boolean isSuccess() {
    	return !isError();
    }

    /**
     * A null body concatenates as the text "null", so keys look like the URL followed by "null".
     */
    public String getKey() {
        url = getUrl();
        body = getBody();
        return url + body;
    }    
    
    protected void writeExtra() {
    	
    }

    /**
     * An empty message keeps any earlier message, but the request is marked failed either way.
     */
    public void setError(String msg) {
        if (!TextUtils.isEmpty(msg))
            errorMessage = msg;

        hasError = true;
    }

    public void setErrorMessage(StringBuilder sb) {
        if (sb != null)
            errorMessage = sb.toString();

        hasError = true;
    }

    /**
     * Returns the number of body bytes read, or 0 when there is no URL or the status is not 200,
     * 201 or 206. The local bytesRead below shadows the field, and sendRequest copies the result
     * into it.
     */
    private int performRequest(String aUrl, boolean skipVerification, String body2) throws IOException {
        if (aUrl != null && aUrl.length() > 0)
            url = aUrl;
        if (url == null || url.length() == 0)
            return 0;

        // With no body, skipVerification is forced false, so the POST branch further down cannot
        // be taken.
        if (body2 != null) {
            body = body2;
        } else {
            body = "";
            skipVerification = false;
        }

        Debugging.logDebug(getTag(),  url);
        Debugging.logDebug(getTag(), body);

        // Authenticator.setDefault is process-wide, so every later connection in the app uses this
        // callback. When no credentials are stored, CreateAccount runs synchronously to obtain
        // them.
        if (authenticate) {
        	Authenticator.setDefault(new Authenticator() {
        		@Override
        		protected PasswordAuthentication getPasswordAuthentication() {
        			String userRealm = Utils.getUserName();
        			String userPass = Utils.getPassword();
        			
        			if (TextUtils.isEmpty(userRealm) || TextUtils.isEmpty(userPass)) {
						new CreateAccount(null).run();
						userRealm = Utils.getUserName();
						userPass = Utils.getPassword();
        			}
        			
        			return new PasswordAuthentication(userRealm, userPass.toCharArray());
        		}
        	});
        }		

        URL c_url = new URL(url);
        HttpURLConnection httpURLConnection = (HttpURLConnection) c_url.openConnection();
        
        // Add version header
        httpURLConnection.setRequestProperty("X-Quabetra-Version", Utils.getVersionName());

        //set timeouts
        httpURLConnection.setConnectTimeout(connectTimeout);
        httpURLConnection.setReadTimeout(readTimeout);

        httpURLConnection.setDoInput(true);
        httpURLConnection.setUseCaches(false);

        if (acceptGzip)
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        if (contentType.length() > 0)
            httpURLConnection.setRequestProperty("Content-Type", contentType);

        // Subclass hook that runs after the common headers and before the method is chosen;
        // RequestWinningDeals adds its Range header here.
        configure(httpURLConnection);
        
        // A multipart request replaces the Content-Type with the boundary form, lets writeExtra
        // add parts, then writes the closing boundary and closes the stream.
        if (multipart) {
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            outputStream = httpURLConnection.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

            writeExtra();
            
            StringBuilder sb = new StringBuilder();
            sb.append("\r\n--" + boundary + "--\r\n");
            Debugging.logDebug(getTag(), sb.toString());
            writer.append(sb);
            writer.flush();
            writer.close();        	
        } else if (skipVerification && (body2 != null)) {
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            if (!TextUtils.isEmpty(body2)) {
                OutputStream out = httpURLConnection.getOutputStream();
                out.write(body2.getBytes());
            }
        } else {
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setRequestMethod("GET");
        }

        // getResponseCode sends the request and waits for the status line; timeouts and connection
        // failures are thrown from this point.
        responseCode = httpURLConnection.getResponseCode();
        Debugging.logDebug(getTag(), "mResponseCode=" + responseCode);
        
        InputStream is = null;
        // Other statuses leave is null, so nothing is read and the method returns 0, which
        // sendRequest treats as an empty reply.
        if (responseCode == HttpURLConnection.HTTP_OK || // 200 OK
            responseCode == HttpURLConnection.HTTP_CREATED || // 201 Created
            responseCode == HttpURLConnection.HTTP_PARTIAL) { // 206 Partial content
                is = httpURLConnection.getInputStream();
        }

        int bytesRead = 0;
        if (is != null) {
            storeHeaders(httpURLConnection.getHeaderFields());
            gzipped = "gzip".equalsIgnoreCase(httpURLConnection.getContentEncoding());

            BufferedInputStream bis = null;
            List<Chunk> chunks = null;
            Chunk chunk;
            try {
                bis = new BufferedInputStream(is, 8192);

                // Reads into fresh 8192-byte arrays until end of stream, so the total size never
                // needs to be known in advance.
                int bufferSize = 8192;
                int bytesRead2 = bufferSize;

                chunks = new ArrayList<Chunk>();  
                while (bytesRead2 != -1) {
                	try {
	                	byte[] data = new byte[bufferSize];
	                    bytesRead2 = bis.read(data, 0, bufferSize);
	                    if (bytesRead2 > 0) {
	                    	chunk = new Chunk();
	                    	chunk.data = data;
	                    	chunk.length = bytesRead2;
	                    	
	                        bytesRead += bytesRead2;
	
	                        chunks.add(chunk);
                		}
                	} catch (OutOfMemoryError ex) {
	            		ex.printStackTrace();
	            		break;
                	}
                }
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            } finally {
                if (bis != null)
                    bis.close();
                httpURLConnection.disconnect();
            }

            try {
            	// Copies the chunks into one array of exactly bytesRead bytes and drops each
            	// chunk's data after copying it, so both copies are not held at once.
            	if (bytesRead > 0 && chunks != null) {
                	response = new byte[bytesRead];
                	
            		int offset = 0;
                	for (int i=0; i < chunks.size(); i++) {
                		chunk = chunks.get(i);
                		for (int j = 0; j < chunk.length && offset < bytesRead; j++, offset++) {
                			response[offset] = chunk.data[j];
                		}
                		
                		chunk.data = null;
                	}
            	}
        	} catch (OutOfMemoryError e) {
        		e.printStackTrace();
        	}
        }

        return bytesRead;
    }

    @Override
    public void run() {
        try {
	        // Six attempts by default. Each retryable code consumes one, and any other failure
	        // sets the count to 0 to stop.
	        int retryCount = maxRetries + 1;
	        while (retryCount > 0) {
	            if (sendRequest(sendBody))
	                break;
	
	            if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
	                retryCount--;
	                Debugging.logWarning(getTag(), "Request timed out.");
	            } else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
	                retryCount--;
	                Debugging.logWarning(getTag(), "Server unavailable.");
	            } else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
	                retryCount--;
	                Debugging.logWarning(getTag(), "No content returned.");
	            } else if (responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
	                // 406 comes from an SSL handshake failure and is retried without a log line
	                // here, because sendRequest already logged it.
	                retryCount--;
	            } else {
	                retryCount = 0;
	            }
	        }
	        
            // Sent once, after the loop, with the code from the last attempt; that can be 200 even
            // when handleResponse recorded an error.
            notifyResponse(responseCode);
        } catch (Exception e) {
        	Debugging.logException(e);
        }
    }
}

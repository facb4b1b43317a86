/*
 * Sends HTTP requests through HttpURLConnection and returns their results, covering JSON requests
 * with any method, JSON POSTs, XML POSTs, plain-text token fetches and file downloads. Each public
 * entry point checks whether the URL begins with "https" and passes its arguments to a private
 * worker for that scheme. Each worker opens a new connection, sets the method and headers, writes
 * any UTF-8 body, reads the status code, reads the reply, and disconnects in a finally block. JSON
 * replies are turned into a JSONObject, with text that is not an object wrapped under a "result"
 * key, and exceptions become an HttpResponse with code 500. The only state kept between calls is
 * the lazily created shared instance.
 */
package it.brasabex.library.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Classe singleton che effettua le richieste HTTP e ne restituisce il risultato
 */

public class HttpRequestMaker {

    /**
     * Created on the first getInstance call and returned by every later call, so all callers of
     * getInstance share one object; no connection or other state is kept on it.
     */
    private static HttpRequestMaker httpRequestMakerInstance;

    //Metodo per ritornare l'istanza della classe singleton HttpRequestMaker
    public static HttpRequestMaker getInstance() {
        // Lazy creation: the first call builds the instance and later calls skip this branch and
        // return the cached one.
        if (httpRequestMakerInstance == null)
            httpRequestMakerInstance = new HttpRequestMaker();
        return httpRequestMakerInstance;
    }

    public HttpResponse makeGetRequest(String url) {
        if (url.startsWith("https"))
            return makeRequestSsl(url, "GET", null, null);
        else
            return makeRequestNoSsl(url, "GET", null, null);
    }

    /**
     * General entry point: any method string, an optional JSON body (null sends none) and optional
     * extra headers (null or empty adds none).
     */
    public HttpResponse makeRequest(String url, String method, JSONObject bodyRequest, HashMap<String, String> headerParams) {
        if (url.startsWith("https"))
            return makeRequestSsl(url, method, bodyRequest, headerParams);
        else
            return makeRequestNoSsl(url, method, bodyRequest, headerParams);
    }

    /**
     * GET that adds the caller's headers after the default Content-Type and Accept headers.
     */
    public HttpResponse makeGetRequest(String url, HashMap<String, String> headerParams) {
        if (url.startsWith("https"))
            return makeRequestSsl(url, "GET", null, headerParams);
        else
            return makeRequestNoSsl(url, "GET", null, headerParams);
    }

    /**
     * Reads the whole reply body from the success stream or the error stream and turns it into a
     * JSONObject; the returned status is the server's real code whenever the request got a reply.
     */
    private HttpResponse makeRequestNoSsl(String url, String method, JSONObject bodyRequest, HashMap<String, String> headerParams) {

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod(method);

            // Defaults are set before the caller's headers, and setRequestProperty replaces an
            // existing value, so a caller key such as "Accept" overrides these.
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            if (headerParams != null && !headerParams.isEmpty()) {
                for (String key : headerParams.keySet())
                    urlConnection.setRequestProperty(key, headerParams.get(key));
            }
            // Output is enabled only when there is a body to write, so a GET with a null body
            // never opens the output stream.
            urlConnection.setDoOutput(bodyRequest != null);

            if (bodyRequest != null) {
                // The body must be fully written and closed before getResponseCode below, because
                // reading the code sends the request and waits for the reply.
                OutputStream os = urlConnection.getOutputStream();
                os.write(bodyRequest.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            // The first getResponseCode call sends the request; the later calls in this method
            // return the same code without sending again.
            Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
            Log.i("MSG", urlConnection.getResponseMessage());
            BufferedReader br;
            StringBuilder sb = new StringBuilder();
            String line;
            JSONObject j;
            try {
                // Only exactly 200 reads the normal stream. For any other code, such as 201 or
                // 204, the error stream is used; if it is null, readLine throws and the outer
                // catch sets j to null.
                if (urlConnection.getResponseCode() == 200)
                    br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                else
                    br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));

                // readLine drops line terminators, so a body of several lines is joined with no
                // separators before parsing.
                while ((line = br.readLine()) != null)
                    sb.append(line);

                // Worked cases: "{\"a\":1}" parses directly; "[1,2]" fails, starts with "[" and
                // becomes {"result":[1,2]}; "OK" or an empty body becomes {"result":"OK"} or
                // {"result":""}; "{bad" fails both parses and reaches the outer catch.
                try {
                    j = new JSONObject(sb.toString());
                } catch (Exception ex) {
                    if (!sb.toString().startsWith("{") && !sb.toString().startsWith("["))
                        j = new JSONObject().put("result", sb.toString());
                    else
                        j = new JSONObject("{\"result\": " + sb + "}");
                }
            } catch (Exception ex) {
                // Any failure while reading or parsing leaves a null body, but the real status
                // code is still returned below.
                j = null;
            }
            return new HttpResponse(urlConnection.getResponseCode(), j);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Failures before a reply exists, such as a malformed URL or an unreachable host, are
            // reported as status 500 with the exception message as text.
            return new HttpResponse(500, "Exception " + ex.getMessage());
        } finally {
            // Disconnect runs on every path, including the early returns, so each call uses and
            // releases its own connection.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Same steps as makeRequestNoSsl; the cast to HttpsURLConnection holds because callers reach
     * this method only for URLs that begin with "https".
     */
    private HttpResponse makeRequestSsl(String url, String method, JSONObject bodyRequest, HashMap<String, String> headerParams) {

        HttpsURLConnection urlConnection = null;
        BufferedReader br;

        try {
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod(method);

            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            if (headerParams != null && !headerParams.isEmpty()) {
                for (String key : headerParams.keySet())
                    urlConnection.setRequestProperty(key, headerParams.get(key));
            }
            urlConnection.setDoOutput(bodyRequest != null);

            if (bodyRequest != null) {
                OutputStream os = urlConnection.getOutputStream();
                os.write(bodyRequest.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
            }

            Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
            Log.i("MSG", urlConnection.getResponseMessage());

            StringBuilder sb = new StringBuilder();
            String line;
            JSONObject j;

            try {
                if (urlConnection.getResponseCode() == 200)
                    br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                else
                    br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));

                while ((line = br.readLine()) != null)
                    sb.append(line);
                try {
                    j = new JSONObject(sb.toString());
                } catch (Exception ex) {
                    if (!sb.toString().startsWith("{") && !sb.toString().startsWith("["))
                        j = new JSONObject().put("result", sb.toString());
                    else
                        j = new JSONObject("{\"result\": " + sb + "}");
                }
            } catch (Exception ex) {
                j = null;
            }
            return new HttpResponse(urlConnection.getResponseCode(), j);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new HttpResponse(500, "Exception " + ex.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Returns the reply body as plain text with every double quote removed, or an empty string on
     * a non-200 status or any exception; a 200 with an empty body also gives an empty string.
     */
    public String makeGetTokenRequest(String url) {
        if (url.startsWith("https"))
            return makeGetTokenRequestSsl(url);
        else
            return makeGetTokenRequestNoSsl(url);
    }

    private String makeGetTokenRequestNoSsl(String url) {

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("GET");

            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            // A token fetch never sends a body.
            urlConnection.setDoOutput(false);

            Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
            Log.i("MSG", urlConnection.getResponseMessage());

            BufferedReader br;
            StringBuilder sb = new StringBuilder();
            String line;

            // Only a 200 body is read; for any other status the reply is ignored and the caller
            // gets an empty string.
            if (urlConnection.getResponseCode() == 200) {
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null)
                    sb.append(line);
                // Removes every quote character, not just the outer pair: a body of "\"abc\""
                // gives abc, and "a\"b" gives ab.
                line = sb.toString().replace("\"", "");
                return line;
            }
            return "";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * HTTPS version of makeGetTokenRequestNoSsl with the same steps and the same empty-string
     * result on failure.
     */
    private String makeGetTokenRequestSsl(String url) {

        HttpsURLConnection urlConnection = null;

        try {
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();

            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setDoOutput(false);

            Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
            Log.i("MSG", urlConnection.getResponseMessage());

            BufferedReader br;
            StringBuilder sb = new StringBuilder();
            String line;

            if (urlConnection.getResponseCode() == 200) {
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null)
                    sb.append(line);
                line = sb.toString().replace("\"", "");
                return line;
            }
            return "";
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    private void trustEveryone() {
        try {
            HttpsURLConnection
                    .setDefaultHostnameVerifier((hostname, session) -> true);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context
                    .getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs an XML string and returns the raw reply text without any parsing; null headers are
     * allowed, and the XML must not be null.
     */
    public HttpResponse makeXMLRequest(String url, String xml, Map<String, String> headerParams) {
        if (url.startsWith("https"))
            return makeXMLRequestSsl(url, xml, headerParams);
        else
            return makeXMLRequestNoSsl(url, xml, headerParams);
    }

    /**
     * Casts to HttpURLConnection, which covers both plain and HTTPS connections; its steps are the
     * same as makeXMLRequestNoSsl.
     */
    private HttpResponse makeXMLRequestSsl(String url, String xml, Map<String, String> headerParams) {

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "text/xml");

            // Only a null map is skipped; an empty map just loops zero times.
            if (headerParams != null) {
                for (String key : headerParams.keySet())
                    urlConnection.setRequestProperty(key, headerParams.get(key));
            }
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            // Logs the whole request body at info level, so any data in the XML is written to the
            // device log.
            Log.i("Xml Body", xml);

            // The body is written and closed before the status is read, since reading the status
            // sends the request.
            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
            os.write(bytes, 0, bytes.length);
            os.flush();
            os.close();

            Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
            Log.i("MSG", urlConnection.getResponseMessage());

            BufferedReader br;
            StringBuilder sb = new StringBuilder();
            String line;

            // For any status other than 200 the reply stream is not read, so sb stays empty and
            // the result text is "".
            if (urlConnection.getResponseCode() == 200) {
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null)
                    sb.append(line);
                Log.e("Result", sb.toString());
            }
            // The three-argument constructor gets the reply text and "OK" for every status; for
            // example, a 500 from the server gives (500, "", "OK"), and the caller must check the
            // code.
            return new HttpResponse(urlConnection.getResponseCode(), sb.toString(), "OK");
        } catch (Exception ex) {
            ex.printStackTrace();
            return new HttpResponse(500, "Exception " + ex.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Plain-HTTP twin of makeXMLRequestSsl with identical steps.
     */
    private HttpResponse makeXMLRequestNoSsl(String url, String xml, Map<String, String> headerParams) {

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "text/xml");

            if (headerParams != null) {
                for (String key : headerParams.keySet())
                    urlConnection.setRequestProperty(key, headerParams.get(key));
            }
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);

            Log.i("Xml Body", xml);

            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
            os.write(bytes, 0, bytes.length);
            os.flush();
            os.close();

            Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
            Log.i("MSG", urlConnection.getResponseMessage());

            BufferedReader br;
            StringBuilder sb = new StringBuilder();
            String line;

            if (urlConnection.getResponseCode() == 200) {
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((line = br.readLine()) != null)
                    sb.append(line);
                Log.e("Result", sb.toString());
            }
            return new HttpResponse(urlConnection.getResponseCode(), sb.toString(), "OK");
        } catch (Exception ex) {
            ex.printStackTrace();
            return new HttpResponse(500, "Exception " + ex.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * JSON POST; the body must not be null. With a null body, the log at the start of the worker
     * fails inside its own try, then bodyRequest.toString() throws and the call returns the 500
     * response.
     */
    public HttpResponse makeJPostRequest(String url, JSONObject bodyRequest, Map<String, String> headerParams) {
        if (url.startsWith("https"))
            return makeJPostRequestSsl(url, bodyRequest, headerParams);
        else
            return makeJPostRequestNoSsl(url, bodyRequest, headerParams);
    }

    /**
     * Same reply handling as makeRequestNoSsl, but the method is always POST and a body is always
     * written.
     */
    private HttpResponse makeJPostRequestNoSsl(String url, JSONObject bodyRequest, Map<String, String> headerParams) {

        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            if (headerParams != null) {
                for (String key : headerParams.keySet())
                    urlConnection.setRequestProperty(key, headerParams.get(key));
            }
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            //Invia la richiesta in formato JSON
            try {
                // This log is wrapped in its own try, so a failure to print the request does not
                // stop it from being sent.
                Log.i("JSON REQUEST", bodyRequest.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            byte[] bytes = bodyRequest.toString().getBytes(StandardCharsets.UTF_8);
            os.write(bytes, 0, bytes.length);
            os.flush();
            os.close();
            //Riceve la risposta del webservice in formato JSON
            Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
            Log.i("MSG", urlConnection.getResponseMessage());

            BufferedReader br;
            StringBuilder sb = new StringBuilder();
            String line;
            JSONObject j;
            try {
                if (urlConnection.getResponseCode() == 200)
                    br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                else
                    br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));

                while ((line = br.readLine()) != null)
                    sb.append(line);

                // Logs the raw reply at error level for every status, before parsing.
                Log.e("Result", sb.toString());

                try {
                    j = new JSONObject(sb.toString());
                } catch (Exception ex) {
                    if (!sb.toString().startsWith("{") && !sb.toString().startsWith("["))
                        j = new JSONObject().put("result", sb.toString());
                    else
                        j = new JSONObject("{\"result\": " + sb + "}");
                }
            } catch (Exception ex) {
                j = null;
            }
            // For non-200 replies, the parsed or wrapped error body is also logged, unless reading
            // or parsing failed and left it null.
            if (urlConnection.getResponseCode() != 200 && j != null)
                Log.i("RESPONSE JSON", j.toString());
            return new HttpResponse(urlConnection.getResponseCode(), j);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new HttpResponse(500, "Exception " + ex.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * HTTPS version of makeJPostRequestNoSsl, with the same body rule and the same parsing of the
     * reply.
     */
    private HttpResponse makeJPostRequestSsl(String url, JSONObject bodyRequest, Map<String, String> headerParams) {

        HttpsURLConnection urlConnection = null;
        BufferedReader br;

        try {
            urlConnection = (HttpsURLConnection) new URL(url).openConnection();

            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlConnection.setRequestProperty("Accept", "application/json");

            if (headerParams != null) {
                for (String key : headerParams.keySet())
                    urlConnection.setRequestProperty(key, headerParams.get(key));
            }
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            //Invia la richiesta in formato JSON
            try {
                Log.i("JSON", bodyRequest.toString());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
            byte[] bytes = bodyRequest.toString().getBytes(StandardCharsets.UTF_8);
            os.write(bytes, 0, bytes.length);
            os.flush();
            os.close();
            //Riceve la risposta del webservice in formato JSON
            Log.i("STATUS", String.valueOf(urlConnection.getResponseCode()));
            Log.i("MSG", urlConnection.getResponseMessage());

            StringBuilder sb = new StringBuilder();
            String line;
            JSONObject j;

            try {
                if (urlConnection.getResponseCode() == 200)
                    br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                else
                    br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));

                while ((line = br.readLine()) != null)
                    sb.append(line);
                Log.e("Result", sb.toString());
                try {
                    j = new JSONObject(sb.toString());
                } catch (Exception ex) {
                    if (!sb.toString().startsWith("{") && !sb.toString().startsWith("["))
                        j = new JSONObject().put("result", sb.toString());
                    else
                        j = new JSONObject("{\"result\": " + sb + "}");
                }
            } catch (Exception ex) {
                j = null;
            }
            if (urlConnection.getResponseCode() != 200 && j != null)
                Log.i("RESPONSE JSON", j.toString());
            return new HttpResponse(urlConnection.getResponseCode(), j);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new HttpResponse(500, "Exception " + ex.getMessage());
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    public boolean makeSSLDownloadFileToDir(String inputURL, String outputDir, String outputFileName) {
        inputURL = inputURL.replaceAll("http://", "https://");
        return makeDownloadSSLFileToDir(inputURL, outputDir, outputFileName);
    }

    /**
     * Streams the reply body into outputDir/outputFileName and returns true only if the whole copy
     * finishes without an exception.
     */
    private boolean makeDownloadSSLFileToDir(String inputURL, String outputDir, String outputFileName) {
        HttpsURLConnection urlConnection = null;
        FileOutputStream fileOutput = null;
        InputStream in = null;
        try {
            URL url = new URL(inputURL);
            urlConnection = (HttpsURLConnection) url.openConnection();

            // Reading the code here sends the request with the connection's default GET method and
            // prints the status to standard output.
            System.out.println("code:" + urlConnection.getResponseCode());

            urlConnection.setRequestMethod("GET");

            // mkdir creates only the last directory; if a parent is missing, it fails without an
            // error and opening the file below throws, so the method returns false.
            File dir = new File(outputDir);
            if(!dir.exists())
                dir.mkdir();

            File newFile = new File(dir,outputFileName);
            // An existing file is deleted first and then reopened without append, so the new
            // download fully replaces the old content.
            if(newFile.exists())
                newFile.delete();

            fileOutput = new FileOutputStream(newFile, false);
            in = urlConnection.getInputStream();
            // Copies in 4096-byte chunks, writing only the count returned by each read, so the
            // last partial chunk is not padded.
            byte[] buffer = new byte[4096];

            int read;
            while ((read = in.read(buffer)) != -1)
                fileOutput.write(buffer, 0, read);

            // Streams are closed here on success and again in finally; a second close on these
            // streams does nothing harmful.
            fileOutput.close();
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any exception returns false, including the IOException getInputStream throws for
            // error statuses such as 404; bytes already written stay in the file.
            return false;
        } finally {
            closeQuietly(fileOutput);
            closeQuietly(in);
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return true;
    }

    /**
     * Download over the connection type chosen by the URL's own scheme, since an
     * HttpsURLConnection is also an HttpURLConnection; returns true when the whole body was
     * copied.
     */
    public boolean makeDownloadFileToDir(String inputURL, String outputDir, String outputFileName){
        HttpURLConnection httpURLConnection = null;
        FileOutputStream fileOutput = null;
        InputStream in = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(inputURL).openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setDoOutput(false);
            // Connects before the file is prepared, so an unreachable host fails before any
            // directory or file is created.
            httpURLConnection.connect();

            // Adds a trailing separator when it is missing; new File(dir, name) below joins the
            // paths in either case.
            if(!outputDir.endsWith(File.separator))
                outputDir += File.separator;
            File dir = new File(outputDir);
            if(!dir.exists())
                dir.mkdir();
            File newFile = new File(dir,outputFileName);
            // The file is created if missing; FileOutputStream then truncates it, so old content
            // is replaced rather than appended to.
            if(!newFile.exists())
                newFile.createNewFile();

            fileOutput = new FileOutputStream(newFile);
            in = httpURLConnection.getInputStream();
            byte[] buffer = new byte[4096];

            int read;
            // Same 4096-byte copy loop as the HTTPS download; the status is not checked, and an
            // error status makes getInputStream throw, which returns false.
            while ((read = in.read(buffer)) != -1)
                fileOutput.write(buffer, 0, read);

            fileOutput.close();
            in.close();
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }finally {
            closeQuietly(fileOutput);
            closeQuietly(in);
            if(httpURLConnection != null)
                httpURLConnection.disconnect();
        }
        return true;
    }

    /**
     * Closes a stream that may be null and ignores any close failure, so the finally blocks can
     * release everything without throwing past their return value.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

}

/*
 * Sends fixed SOAP request bodies by HTTP POST to a device SDK endpoint and turns each XML reply
 * into a typed response object. Each public action method passes a stored request string and a
 * call-type constant to callApi. callApi posts the body, checks the HTTP status, reads the reply
 * and uses the constant to pick the matching parse method. Every parse method converts the XML to
 * JSON with org.json, walks down the SOAP envelope to one element, and lets Gson map that subtree
 * onto a response class. A queryInProgress flag is set when callApi starts and cleared once the
 * body is read, when a transport exception is caught, or when no parser matches.
 */
package aldevo.android.wicisandroid.webapi;

import android.net.http.AndroidHttpClient;

import com.google.common.io.ByteStreams;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import trikita.log.Log;

import aldevo.android.wicisandroid.HttpClientWrapper;
import aldevo.android.wicisandroid.local.satphones.SatPhoneAddresses;
import aldevo.android.wicisandroid.remote.RemotePortProvider;
import aldevo.android.wicisandroid.remote.AldevoConnection;
import aldevo.android.wicisandroid.response.IridiumConnectResponse;
import aldevo.android.wicisandroid.response.IridiumDisconnectResponse;
import aldevo.android.wicisandroid.response.IridiumGetSignal;
import aldevo.android.wicisandroid.response.IridiumGetStatusResponse;
import aldevo.android.wicisandroid.response.IridiumGetVersionResponse;

@Singleton
public class IridiumApi {

    /**
     * Call-type codes read by the switch in callApi; each action method passes its own code
     * together with the matching request body. A value outside 0 to 4 matches no case, and callApi
     * then returns null.
     */
    public static final int CALL_CONNECT = 0;
    public static final int CALL_DISCONNECT = 1;
    public static final int CALL_GET_VERSION = 2;
    public static final int CALL_GET_STATUS = 3;
    public static final int CALL_GET_SIGNAL_STRENGTH = 4;

    /**
     * Set to true at the start of callApi and exposed through isQueryInProgress. It is reset to
     * false after the reply bytes are read, in each catch block, and before the final null return.
     */
    private boolean queryInProgress;

    /**
     * Client taken from HttpClientWrapper; the constructor sets both timeouts on its parameters
     * before any call is made.
     */
    private AndroidHttpClient httpClient = HttpClientWrapper.getClient();
    private String TAG = "IridiumApi";

    @Inject
    private RemotePortProvider remotePort;

    @Inject
    private AldevoConnection connection;

    /**
     * Gson instance used by all five parse methods to bind the extracted JSON subtree to its
     * response class.
     */
    @Inject
    private Gson gson;

    /**
     * Sets a 60000 ms connection timeout and a 60000 ms socket (read) timeout on the client
     * parameters. A device that does not answer within about a minute makes execute throw an
     * IOException subclass, which callApi reports as IO_ERROR.
     */
    protected IridiumApi() {
        HttpParams httpParameters = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 60000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    }

    public boolean isQueryInProgress() {
        return queryInProgress;
    }

    /**
     * Message used for IOException and IllegalArgumentException failures in callApi; it is public,
     * static and not final.
     */
    public static String IO_ERROR = "Failed to connect please try again (27)";

    /**
     * Returns an Object whose runtime class depends on type, so the action methods cast it; input
     * must be non-null because its bytes are taken directly. Non-200 statuses throw
     * IridiumApiException straight out of the try, because the catch blocks below handle only
     * protocol, I/O and illegal-argument exceptions.
     */
    public Object callApi(int type , String input) throws IridiumApiException {

        String resultStr;
        try {
            queryInProgress = true;

            // The endpoint URL is looked up in SatPhoneAddresses under IRIDIUM_GO_URL, with the
            // literal given here as the fallback. The HttpPost constructor throws
            // IllegalArgumentException for a malformed URL, which lands in the last catch block.
            HttpPost httpPost = new HttpPost(SatPhoneAddresses.get(SatPhoneAddresses.IRIDIUM_GO_URL, "http://192.168.0.1/sdk/sdk.php"));

            // The body is declared as SOAP XML. "UTF8" is a Java alias for UTF-8, and an
            // UnsupportedEncodingException would be an IOException handled as IO_ERROR.
            httpPost.setHeader(new BasicHeader("Content-Type", "application/soap+xml"));
            httpPost.setEntity(new ByteArrayEntity(input.getBytes("UTF8")));
            // Adds an Accept-Encoding gzip header. getUngzippedContent below decompresses only
            // when the response's Content-Encoding says gzip, so plain replies still read
            // correctly.
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(httpPost);
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // Maps each status code to its own message. For example, 400 gives "Invalid
            // credentials", 405 gives "Validation exception(7)" and 500 gives "Status code not
            // expected17: 500".
            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                if (httpResponse.getStatusLine().getStatusCode() == 400) {
                    throw new IridiumApiException("Invalid credentials");
                } else if (httpResponse.getStatusLine().getStatusCode() == 404) {
                    Log.d(TAG, "IN 404");
                    throw new IridiumApiException("User not found");
                } else if (httpResponse.getStatusLine().getStatusCode() == 405) {
                    throw new IridiumApiException("Validation exception(7)");
                } else {
                    throw new IridiumApiException("Status code not expected17: " + httpResponse.getStatusLine().getStatusCode());
                }
            }

            // Reads the whole reply into memory with Guava ByteStreams. The bytes become a String
            // in the platform default charset.
            InputStream is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());
            byte[] data = ByteStreams.toByteArray(is);
            resultStr = new String(data);
            // Cleared here, before parsing, so the flag covers only the network exchange and a
            // later parse outcome does not change it.
            queryInProgress = false;

            // The call type decides which parser reads the SOAP response
            switch (type) {

                case IridiumApi.CALL_CONNECT :

                    return parseConnect(resultStr);

                // Connect and disconnect replies share the same SOAP path,
                // performTaskResponse/parameters, and differ only in the Gson target class.
                case IridiumApi.CALL_DISCONNECT :

                    return parseDisconnect(resultStr);

                case IridiumApi.CALL_GET_VERSION :

                    return parseGetVersion(resultStr);

                case IridiumApi.CALL_GET_STATUS :

                    return parseGetStatus(resultStr);

                // Signal strength reuses the getStatusResponse/statusOutput path of
                // CALL_GET_STATUS. The request body decides which status entries the device
                // returns.
                case IridiumApi.CALL_GET_SIGNAL_STRENGTH :

                    return parseGetSignal(resultStr);


            }

        } catch (ClientProtocolException cpe) {
            // IridiumApiException takes no cause, so the original exception survives only in the
            // log; the flag is reset before rethrowing.
            Log.e(TAG, "Failed to fetch data Iridum Go", cpe);
            queryInProgress = false;
            throw new IridiumApiException("ClientProtocolException");
        } catch (IOException ioe) {
            Log.e(TAG, "Failed to fetch data Iridium Go", ioe);
            queryInProgress = false;
            throw new IridiumApiException(IO_ERROR);
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException, such as a malformed endpoint URL, is reported with the
            // same IO_ERROR message as an I/O failure.
            Log.e(TAG, "Failed to fetch data Iridium Go", e);
            queryInProgress = false;
            throw new IridiumApiException(IO_ERROR);
        }
        // Reached only when type matched no case in the switch; the caller then receives null.
        queryInProgress = false;
        return null;
    }


    /**
     * XML.toJSONObject keeps prefixed tag names such as "SOAP-ENV:Envelope" as JSON keys, and the
     * chain below follows Envelope, Body, getStatusResponse and statusOutput. Repeated status
     * elements become a JSON array, so the sample reply in testParsing yields error, errorMessage
     * and a nine-entry status array of name/value objects.
     */
    public IridiumGetStatusResponse parseGetStatus(String resultStr) {

        // If the XML cannot be converted, the JSONException is logged and jsonObj stays null when
        // the next statement runs.
        JSONObject jsonObj = null;
        try {
            jsonObj = XML.toJSONObject(resultStr);
        } catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            e.printStackTrace();
        }
        String json = jsonObj.optJSONObject("SOAP-ENV:Envelope")
                             .optJSONObject("SOAP-ENV:Body")
                             .optJSONObject("ns1:getStatusResponse")
                             .optJSONObject("statusOutput")
                             .toString();

        return gson.fromJson(json, IridiumGetStatusResponse.class);

    }

    /**
     * Same conversion as parseGetStatus but ending at getVersionResponse/versionNumber. With the
     * sample reply that object holds apiVersion and firmwareVersion, which Gson binds to
     * IridiumGetVersionResponse.
     */
    public IridiumGetVersionResponse parseGetVersion(String resultStr) {

        JSONObject jsonObj = null;
        try {
            jsonObj = XML.toJSONObject(resultStr);
        } catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            e.printStackTrace();
        }
        String json = jsonObj.optJSONObject("SOAP-ENV:Envelope")
                             .optJSONObject("SOAP-ENV:Body")
                             .optJSONObject("ns1:getVersionResponse")
                             .optJSONObject("versionNumber")
                             .toString();

        return gson.fromJson(json, IridiumGetVersionResponse.class);

    }


    /**
     * Follows performTaskResponse/parameters. A single taskResults element becomes a JSON object,
     * while repeated ones would become an array, which changes the shape Gson has to bind. The
     * sample connect reply has taskID 2, responseCode 1 and an activation message.
     */
    public IridiumConnectResponse parseConnect(String resultStr) {

        JSONObject jsonObj = null;
        try {
            jsonObj = XML.toJSONObject(resultStr);
        } catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            e.printStackTrace();
        }
        String json = jsonObj.optJSONObject("SOAP-ENV:Envelope")
                             .optJSONObject("SOAP-ENV:Body")
                             .optJSONObject("ns1:performTaskResponse")
                             .optJSONObject("parameters")
                             .toString();

        return gson.fromJson(json, IridiumConnectResponse.class);

    }

    /**
     * Identical path to parseConnect; only the target class differs. The sample disconnect reply
     * has responseCode 4 with a no-active-connection message.
     */
    public IridiumDisconnectResponse parseDisconnect(String resultStr) {

        JSONObject jsonObj = null;
        try {
            jsonObj = XML.toJSONObject(resultStr);
        } catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            e.printStackTrace();
        }
        String json = jsonObj.optJSONObject("SOAP-ENV:Envelope")
                             .optJSONObject("SOAP-ENV:Body")
                             .optJSONObject("ns1:performTaskResponse")
                             .optJSONObject("parameters")
                             .toString();

        return gson.fromJson(json, IridiumDisconnectResponse.class);

    }

    /**
     * Reads the same statusOutput path as parseGetStatus. The entries differ because
     * getSignalInput asks for the "iridium" option group, which gives name/value pairs such as
     * registration and signal strength.
     */
    public IridiumGetSignal parseGetSignal(String resultStr) {

        JSONObject jsonObj = null;
        try {
            jsonObj = XML.toJSONObject(resultStr);
        } catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            e.printStackTrace();
        }
        String json = jsonObj.optJSONObject("SOAP-ENV:Envelope")
                             .optJSONObject("SOAP-ENV:Body")
                             .optJSONObject("ns1:getStatusResponse")
                             .optJSONObject("statusOutput")
                             .toString();

        return gson.fromJson(json, IridiumGetSignal.class);

    }

    public IridiumGetSignal getSignal(String userName, String password) throws IridiumApiException {
        // The cast matches because CALL_GET_SIGNAL_STRENGTH dispatches to parseGetSignal; a null
        // from callApi passes through the cast unchanged.
        return (IridiumGetSignal) callApi(IridiumApi.CALL_GET_SIGNAL_STRENGTH, getSignalInput);
    }

    public IridiumConnectResponse connect(String userName, String password) throws IridiumApiException {
        // The cast relies on CALL_CONNECT dispatching to parseConnect in callApi.
        return (IridiumConnectResponse) callApi(IridiumApi.CALL_CONNECT, connectInput);
    }

    public IridiumDisconnectResponse disconnect(String userName, String password) throws IridiumApiException {
        // The cast relies on CALL_DISCONNECT dispatching to parseDisconnect in callApi.
        return (IridiumDisconnectResponse) callApi(IridiumApi.CALL_DISCONNECT, disconnectInput);
    }

    public IridiumGetStatusResponse getStatus(String userName, String password) throws IridiumApiException {
        // The cast relies on CALL_GET_STATUS dispatching to parseGetStatus in callApi.
        return (IridiumGetStatusResponse) callApi(IridiumApi.CALL_GET_STATUS, getStatusInput);
    }

    public IridiumGetVersionResponse getVersion(String userName, String password) throws IridiumApiException {
        // The cast relies on CALL_GET_VERSION dispatching to parseGetVersion in callApi.
        return (IridiumGetVersionResponse) callApi(IridiumApi.CALL_GET_VERSION, getVersionInput);
    }

    /**
     * performTask request for task ID 2 with "set state" 1, plus firewall, DNS-forwarding and
     * dial-number options. The reply is read by parseConnect.
     */
    public static String connectInput =
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sdk=\"http://iridiumgo.lan/sdk/\"><soapenv:Header/>" +
                "<soapenv:Body>" +
                    "<sdk:performTask>" +
                        "<userCredentials>" +
                            "<userName>guest</userName>" +
                            "<password>guest</password>" +
                        "</userCredentials>" +
                        "<taskList>" +
                            "<requestList>" +
                                "<taskID>2</taskID>" +
                                "<options>" +
                                    "<name>set state</name>" +
                                    "<value>1</value>" +
                                    "<dataType>bool</dataType>" +
                                "</options>" +
                                "<options>" +
                                    "<name>Firewall allow all traffic</name>" +
                                    "<value>true</value>" +
                                    "<dataType>bool</dataType>" +
                                "</options>" +
                                "<options>" +
                                    "<name>Firewall exceptions</name>" +
                                    "<value>all-25-tcp</value>" +
                                    "<dataType>string</dataType>" +
                                "</options>" +
                                "<options>" +
                                    "<name>Enable DNS forwarding</name>" +
                                    "<value>false</value>" +
                                    "<dataType>bool</dataType>" +
                                "</options>" +
                                "<options>" +
                                    "<name>Dial number</name>" +
                                    "<value>0088160000330</value>" +
                                    "<dataType>string</dataType>" +
                                "</options>" +
                                "</requestList>" +
                            "</taskList>" +
                        "</sdk:performTask>" +
                    "</soapenv:Body>" +
                "</soapenv:Envelope>";



    /**
     * getStatus request for the "iridium" option group; the reply goes through parseGetSignal.
     */
    public static String getSignalInput =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sdk=\"http://iridiumgo.lan/sdk/\">" +
            "<soapenv:Header/>" +
            "<soapenv:Body>" +
                "<sdk:getStatus>" +
                    "<userCredentials>" +
                        "<userName>guest</userName>" +
                        "<password>guest</password>" +
                    "</userCredentials>" +
                    "<request>" +
                        "<options>" +
                            "<name>iridium</name>" +
                        "</options>" +
                    "</request>" +
                "</sdk:getStatus>" +
            "</soapenv:Body>" +
        "</soapenv:Envelope>";

    /**
     * Same task ID 2 as connectInput, but with "set state" 0 and no other options. The reply is
     * read by parseDisconnect.
     */
    public static String disconnectInput =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sdk=\"http://iridiumgo.lan/sdk/\">" +
            "<soapenv:Header/>" +
            "<soapenv:Body>" +
                "<sdk:performTask>" +
                    "<userCredentials>" +
                        "<userName>guest</userName>" +
                        "<password>guest</password>" +
                    "</userCredentials>" +
                    "<taskList>" +
                        "<requestList>" +
                            "<taskID>2</taskID>" +
                            "<options>" +
                                "<name>set state</name>" +
                                "<value>0</value>" +
                                "<dataType>boolean</dataType>" +
                            "</options>" +
                        "</requestList>" +
                    "</taskList>" +
                "</sdk:performTask>" +
            "</soapenv:Body>" +
        "</soapenv:Envelope>";


    /**
     * getStatus request for the "active call" option group, read by parseGetStatus.
     */
    public static String getStatusInput =
        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sdk=\"http://iridiumgo.lan/sdk/\">"+
            "<soapenv:Header/>" +
            "<soapenv:Body>" +
                "<sdk:getStatus>" +
                    "<userCredentials>" +
                        "<userName>guest</userName>" +
                        "<password>guest</password>" +
                    "</userCredentials>" +
                    "<request>" +
                        "<options>" +
                            "<name>active call</name>" +
                        "</options>" +
                    "</request>" +
                "</sdk:getStatus>" +
            "</soapenv:Body>" +
         "</soapenv:Envelope>";

    /**
     * Unlike the other bodies, this one uses the soap prefix, declares the XML Schema namespaces
     * and places getVersion in a default namespace. The reply is read by parseGetVersion.
     */
    public static String getVersionInput = "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
            " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
            " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" >" +
            "<soap:Header></soap:Header>" +
            "<soap:Body>"+
            "<getVersion xmlns=\"http://192.168.0.1/sdk/\"></getVersion></soap:Body></soap:Envelope>";


    // Runs each parser on a sample device response
    public void testParsing() {

        // Status reply with nine name/value entries; empty elements such as errorMessage become
        // empty strings in the converted JSON.
        String getStatus =
             "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
             "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://iridiumgo.lan/sdk/\">"+
                 "<SOAP-ENV:Body>"+
                     "<ns1:getStatusResponse>"+
                         "<statusOutput>"+
                             "<error>0</error>"+
                             "<errorMessage></errorMessage>"+
                             "<status><name>Call status</name><value>idle</value></status>"+
                             "<status><name>Call type</name><value>none</value></status>"+
                             "<status><name>Call direction</name><value>none</value></status>"+
                             "<status><name>Call duration</name><value>0.000</value></status>"+
                             "<status><name>Active call number</name><value></value></status>"+
                             "<status><name>Internet connection status</name><value>1</value></status>"+
                             "<status><name>Internet connection duration</name><value>0</value></status>"+
                             "<status><name>Internet termination reason</name><value>0</value></status>"+
                             "<status><name>Active internet call number</name><value>0088160000330</value></status>"+
                         "</statusOutput>"+
                     "</ns1:getStatusResponse>"+
                 "</SOAP-ENV:Body>"+
             "</SOAP-ENV:Envelope>";

        // Single taskResults element, so parseConnect sees it as a JSON object rather than an
        // array.
        String connect =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://iridiumgo.lan/sdk/\">"+
                "<SOAP-ENV:Body>"+
                    "<ns1:performTaskResponse>"+
                        "<parameters>"+
                            "<error>0</error>"+
                            "<errorMessage></errorMessage>"+
                            "<taskResults>"+
                                "<taskID>2</taskID>"+
                                "<responseCode>1</responseCode>"+
                                "<message>Activating internet services</message>"+
                            "</taskResults>"+
                        "</parameters>"+
                    "</ns1:performTaskResponse>"+
                "</SOAP-ENV:Body>"+
            "</SOAP-ENV:Envelope>";

        String disconnect =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
                    "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://iridiumgo.lan/sdk/\">"+
                    "<SOAP-ENV:Body>"+
                        "<ns1:performTaskResponse>"+
                            "<parameters>"+
                                "<error>0</error>"+
                                "<errorMessage></errorMessage>"+
                                "<taskResults>"+
                                    "<taskID>2</taskID>"+
                                    "<responseCode>4</responseCode>"+
                                    "<message>No active connection detected</message>"+
                                "</taskResults>"+
                            "</parameters>"+
                        "</ns1:performTaskResponse>"+
            "</SOAP-ENV:Body>"+
            "</SOAP-ENV:Envelope>";


        // Reply for the "iridium" option group with nine status entries, in the same statusOutput
        // layout as getStatus.
        String getSignal =
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://iridiumgo.lan/sdk/\">" +
                            "<SOAP-ENV:Body>" +
                                "<ns1:getStatusResponse>" +
                                    "<statusOutput>" +
                                        "<error>0</error>" +
                                        "<errorMessage></errorMessage>" +
                                        "<status>" +
                                            "<name>Iridium IMEI</name>" +
                                            "<value>300325060308590</value>" +
                                        "</status>" +
                                        "<status>" +
                                            "<name>Iridium registration</name>" +
                                            "<value>unknown</value>" +
                                        "</status>" +
                                        "<status>" +
                                            "<name>Iridium signal strength</name>" +
                                            "<value>0</value>" +
                                        "</status>" +
                                        "<status>" +
                                            "<name>Iridium transceiver firmware version</name>" +
                                            "<value>DB15002</value>" +
                                        "</status>" +
                                        "<status>" +
                                            "<name>Iridium transceiver hardware version</name>" +
                                            "<value>0CK</value>" +
                                        "</status>" +
                                        "<status>" +
                                            "<name>Iridium ICCID</name>" +
                                            "<value>8988169234001011527</value>" +
                                        "</status>" +
                                        "<status>" +
                                            "<name>Iridium Time</name>" +
                                            "<value>0.000 </value>" +
                                        "</status>" +
                                        "<status>" +
                                            "<name>Iridium SIM PIN required</name>" +
                                            "<value>ready</value>" +
                                        "</status>" +
                                        "<status>" +
                                            "<name>Iridium SIM Lock status</name>" +
                                            "<value>disabled</value>" +
                                        "</status>" +
                                    "</statusOutput>" +
                                "</ns1:getStatusResponse>" +
                            "</SOAP-ENV:Body>" +
                        "</SOAP-ENV:Envelope>";


        String getVersion = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"http://iridiumgo.lan/sdk/\">" +
                "<SOAP-ENV:Body>" +
                    "<ns1:getVersionResponse>" +
                        "<versionNumber>" +
                            "<apiVersion>1.0.4.2</apiVersion>" +
                            "<firmwareVersion>1.4.1</firmwareVersion>" +
                        "</versionNumber>" +
                    "</ns1:getVersionResponse>" +
                "</SOAP-ENV:Body>" +
                "</SOAP-ENV:Envelope>";


        // The parsed objects are discarded. Reaching the final log line means all five parsers
        // returned without throwing on these samples.
        parseGetStatus(getStatus);
        parseConnect(connect);
        parseDisconnect(disconnect);
        parseGetSignal(getSignal);
        parseGetVersion(getVersion);

        Log.d("Done");

    }


    /**
     * Checked exception carrying only a message. callApi uses it for HTTP-status failures and for
     * caught protocol, I/O and argument failures.
     */
    public static class IridiumApiException extends Exception {
        public IridiumApiException(String message) {
            super(message);
        }
    }
}

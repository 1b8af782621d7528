package cn.com.belrezo.ext.autoconfigure.flowreplay.span;

import cn.com.talrevex.wolf.utils.UUIDUtils;
import cn.com.belrezo.ext.autoconfigure.flowreplay.FlowReplayException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.util.EntityUtils;

public class HttpClientFlowReplaySpan extends FlowReplaySpan {

    private static final long serialVersionUID = -7977781583338574639L;

    /**
     * @see org.apache.http.client.methods.HttpUriRequest
     */
    private String method;
    private String url;
    private Map<String, List<String>> requestHeaders;
    private Map<String, List<String>> requestParameters;
    private byte[] requestBody;

    /**
     * @see org.apache.http.client.methods.CloseableHttpResponse
     */
    private Map<String, List<String>> responseHeaders;
    private String protocol;
    private int major;
    private int minor;
    private int statusCode;
    private String reasonPhrase;
    private byte[] responseBody;

    @Override
    public SpanType getSpanType() {
        return SpanType.HTTP_CLIENT;
    }

    public static HttpClientFlowReplaySpan createSpan(HttpHost httpHost
            , HttpRequest httpRequest
            , CloseableHttpResponse response
    ) throws IOException {
        HttpClientFlowReplaySpan span = new HttpClientFlowReplaySpan();
        span.setSpanId(UUIDUtils.createUUID());
        // Fields are read in order from the request; an unsupported HttpRequest type throws before
        // any response is read.
        span.method = parseMethod(httpRequest);
        span.url = parseUrl(httpHost, httpRequest);
        span.requestHeaders = parseRequestHeaders(httpRequest);
        span.requestParameters = parseRequestParameters(httpRequest);
        span.requestBody = parseRequestBody(httpRequest);
        if (response != null) {
            // A null response leaves all response fields at their defaults, for example statusCode
            // 0.
            span.setResp(response);
        }
        return span;
    }

    public void setResp(CloseableHttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        ProtocolVersion protocolVersion = statusLine.getProtocolVersion();
        this.responseHeaders = parseResponseHeaders(response);
        this.protocol = protocolVersion.getProtocol();
        this.major = protocolVersion.getMajor();
        this.minor = protocolVersion.getMinor();
        this.statusCode = statusLine.getStatusCode();
        this.reasonPhrase = statusLine.getReasonPhrase();
        // Reads the whole entity into memory.
        this.responseBody = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
    }

    public static String parseMethod(HttpRequest httpRequest){
        String method;
        if (httpRequest instanceof HttpUriRequest){
            HttpUriRequest httpUriRequest = (HttpUriRequest) httpRequest;
            method = httpUriRequest.getMethod();
        }else if (httpRequest instanceof BasicHttpRequest){
            BasicHttpRequest basicHttpRequest = (BasicHttpRequest) httpRequest;
            method = basicHttpRequest.getRequestLine().getMethod();
        }else {
            throw new FlowReplayException("httpRequest未知实现_强转异常");
        }
        return method;
    }

    public static String parseUrl(HttpHost httpHost, HttpRequest httpRequest) {
        String uriStr;
        if (httpRequest instanceof HttpUriRequest){
            HttpUriRequest httpUriRequest = (HttpUriRequest) httpRequest;
            uriStr = httpUriRequest.getURI().toString();
        }else if (httpRequest instanceof BasicHttpRequest){
            BasicHttpRequest basicHttpRequest = (BasicHttpRequest) httpRequest;
            uriStr = httpHost.toString() + basicHttpRequest.getRequestLine().getUri();
        }else {
            throw new FlowReplayException("httpRequest未知实现_强转异常");
        }

        if (uriStr.contains("?")) {
            uriStr = uriStr.substring(0, uriStr.indexOf("?"));
        }
        return uriStr;
    }

    public static Map<String, List<String>> parseResponseHeaders(CloseableHttpResponse response) {
        Header[] allHeaders = response.getAllHeaders();
        return parseHeaders(allHeaders);
    }

    public static Map<String, List<String>> parseRequestHeaders(HttpRequest httpRequest) {
        Header[] allHeaders = httpRequest.getAllHeaders();
        return parseHeaders(allHeaders);
    }

    private static Map<String, List<String>> parseHeaders(Header[] allHeaders) {
        Map<String, List<String>> headers = new LinkedHashMap<>();
        if (allHeaders != null && allHeaders.length > 0) {
            for (Header h : allHeaders) {
                // LinkedHashMap keeps the first-seen order of header names; repeated names collect
                // all their values in order.
                List<String> hs = headers.computeIfAbsent(h.getName(), k -> new ArrayList<>());
                hs.add(h.getValue());
            }
        }
        return headers;
    }

    public static byte[] parseRequestBody(HttpRequest httpRequest) throws IOException {
        byte[] requestBody = null;

        if (httpRequest instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) httpRequest;
            if (entityEnclosingRequest.getEntity() != null) {
                requestBody = EntityUtils.toByteArray(entityEnclosingRequest.getEntity());
            }
        }
        return requestBody;
    }

    public static Map<String, List<String>> parseRequestParameters(HttpRequest httpRequest) throws UnsupportedEncodingException {
        String query;
        if (httpRequest instanceof HttpUriRequest){
            HttpUriRequest httpUriRequest = (HttpUriRequest) httpRequest;
            query = httpUriRequest.getURI().getRawQuery();
        }else if (httpRequest instanceof BasicHttpRequest){
            BasicHttpRequest basicHttpRequest = (BasicHttpRequest) httpRequest;
            // Query parameters are not parsed for BasicHttpRequest; they stay in its raw URI only.
            query = null;
        }else {
            throw new FlowReplayException("httpRequest未知实现_强转异常");
        }

        Map<String, List<String>> parameter = new HashMap<>();
        if (StringUtils.isBlank(query)) {
            return parameter;
        }
        for (String param : query.split("&")) {
            // Only the first '=' splits key from value; in "k=a=b" the value is "a=b", and a
            // pair with no '=' gets an empty value.
            String[] pair = param.split("=", 2);
            String key = URLDecoder.decode(pair[0], "UTF-8");
            String value = "";
            if (pair.length > 1) {
                value = URLDecoder.decode(pair[1], "UTF-8");
            }
            List<String> values = parameter.computeIfAbsent(key, k -> new ArrayList<>());
            values.add(value);
        }
        return parameter;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, List<String>> getRequestHeaders() {
        return requestHeaders;
    }

    public Map<String, List<String>> getRequestParameters() {
        return requestParameters;
    }

    public byte[] getRequestBody() {
        return requestBody;
    }

    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }
}

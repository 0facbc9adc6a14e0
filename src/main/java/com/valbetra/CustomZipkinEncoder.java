/*
 * Encodes Zipkin v2 spans as JSON, replacing a span's name with the value of its
 * "_splunk_operation" tag whenever that tag is present. Single spans go through JsonCodec with a
 * V2SpanWriter. encodeList joins the individual encodings into a JSON array, and sizeInBytes
 * measures a full encode.
 */
package com.valbetra;

import io.opentelemetry.api.common.AttributeKey;

import java.nio.charset.StandardCharsets;
import java.util.List;

import zipkin2.Span;
import zipkin2.codec.BytesEncoder;
import zipkin2.codec.Encoding;
import zipkin2.internal.JsonCodec;
import zipkin2.internal.V2SpanWriter;
import zipkin2.internal.WriteBuffer;

public class CustomZipkinEncoder implements BytesEncoder {
    static final AttributeKey SPLUNK_OPERATION_KEY = AttributeKey.stringKey("_splunk_operation");

    private final WriteBuffer.Writer writer = new V2SpanWriter();

    @Override
    public Encoding encoding() {
        return Encoding.JSON;
    }

    @Override
    public int sizeInBytes(Object span) {
        // The size comes from a complete encode, including any name substitution, so it always
        // matches the length of what encode returns.
        return encode(span).length;
    }

    /**
     * A JSON array of the spans, each encoded as encode does.
     */
    @Override
    public byte[] encodeList(List spans) {
        StringBuilder json = new StringBuilder("[");
        for (Object span : spans) {
            // A comma goes before every span except the first, which is detected by the builder
            // still holding only "["; two spans give "[{...},{...}]", and an empty list gives
            // "[]".
            json.append(json.length() > 1 ? "," : "").append(new String(encode(span), StandardCharsets.UTF_8));
        }
        return json.append(']').toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] encode(Object o) {
        return encode((Span) o);
    }

    public byte[] encode(Span span) {
        String operationName = span.tags().get(SPLUNK_OPERATION_KEY.getKey());

        // encode the span
        byte[] encoded = JsonCodec.write(writer, span);
        if (operationName == null) {
            return encoded;
        }

        // set the value of the name field based on the value of the _splunk_operation attribute if
        // set
        String spanValue = new String(encoded, StandardCharsets.UTF_8);
        // This is a text substitution of the exact serialized name pair. For name "get" and tag
        // value "GET /users", "name":"get" becomes "name":"GET /users". If the JSON does not
        // contain that exact text, it is returned unchanged.
        String spanValueWithName = spanValue.replace("\"name\":\"" + span.name() + "\"", "\"name\":\"" + operationName + "\"");
        return spanValueWithName.getBytes(StandardCharsets.UTF_8);
    }
}

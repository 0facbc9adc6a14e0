package com.valbetra;

import io.opentelemetry.api.common.AttributeKey;

import java.nio.charset.StandardCharsets;

import zipkin2.Span;
import zipkin2.codec.BytesEncoder;
import zipkin2.internal.JsonCodec;
import zipkin2.internal.V2SpanWriter;
import zipkin2.internal.WriteBuffer;

public class CustomZipkinEncoder implements BytesEncoder {
    static final AttributeKey SPLUNK_OPERATION_KEY = AttributeKey.stringKey("_splunk_operation");

    private final WriteBuffer.Writer writer = new V2SpanWriter();

    @Override
    public byte[] encode(Object o) {
        // Raw BytesEncoder entry point; anything other than a Span throws ClassCastException.
        return encode((Span) o);
    }

    public byte[] encode(Span span) {
        String operationName = span.tags().get(SPLUNK_OPERATION_KEY.getKey());

        // encode the span
        byte[] encoded = JsonCodec.write(writer, span);

        // set the value of the name field based on the value of the _splunk_operation attribute if
        // set
        String spanValue = new String(encoded, StandardCharsets.UTF_8);
        // Replaces every exact occurrence of "name":"<span name>" in the JSON text. For example,
        // span name "GET" with tag "fetch" gives "name":"fetch".
        String spanValueWithName = spanValue.replace("\"name\":\"" + span.name() + "\"", "\"name\":\"" + operationName + "\"");
        return spanValueWithName.getBytes(StandardCharsets.UTF_8);
    }
}

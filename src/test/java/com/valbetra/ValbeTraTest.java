/*
 * Checks that the package registers its module under "ValbeTra" and that CustomZipkinEncoder
 * writes a span list as a JSON array, naming each span after its _splunk_operation tag when that
 * tag is present.
 */
package com.valbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allania.host.AppHost;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import zipkin2.Span;

@RunWith(RobolectricTestRunner.class)
public class ValbeTraTest {
  @Test
  public void packageRegistersTheModuleUnderItsName() {
    assertTrue(AppHost.launch().bridge.getNativeModule("ValbeTra") instanceof ValbeTraModule);
  }

  @Test
  public void encodedSpanIsNamedAfterItsOperationTagIfSet() throws Exception {
    // zipkin2 lowercases "HTTP GET" to "http get", yet the encoder must output the tag value
    // "LoadShelf" as the name and keep the tag.
    Span tagged = Span.newBuilder().traceId("463ac35c9f6413ad").id("72485a3953bb6124").name("HTTP GET")
        .putTag("_splunk_operation", "LoadShelf").build();
    // Without tags the name stays as zipkin2 stored it, lowercased to "http post".
    Span untagged = tagged.toBuilder().clearTags().name("HTTP POST").build();
    // The bytes are decoded as UTF-8 and parsed back so each field can be checked by name.
    JSONArray list = new JSONArray(new String(new CustomZipkinEncoder().encodeList(Arrays.asList(tagged, untagged)), "UTF-8"));
    JSONObject json = list.getJSONObject(0);
    assertEquals("LoadShelf", json.getString("name"));
    assertEquals("LoadShelf", json.getJSONObject("tags").getString("_splunk_operation"));
    assertEquals("72485a3953bb6124", json.getString("id"));
    assertEquals("http post", list.getJSONObject(1).getString("name"));
  }
}

/*
 * Answers the Drive client at the HTTP transport level, so a real Drive built by drive() works
 * against in-memory maps instead of the network. Each request passes through buildRequest, whose
 * execute locks the whole FakeDrive and dispatches on the decoded URL in a fixed order: start of a
 * resumable upload, upload session, media download, PATCH, folder lookup by name, listing of a
 * folder, else 404. The maps file and contenuti share their ids and are read directly by tests,
 * while sessioni links the two steps of an upload.
 */
package com.dorvano.myfuellog2.preferenze;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.http.LowLevelHttpResponse;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.drive.Drive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A Drive REST v3 server for the tests, answering in the API's JSON: every folder asked for by name
 * exists with id "dir-" + name; an upload is kept under id "file" + n, created now, and listed in
 * its folder, in the orderBy asked for (createdTime, maybe "desc"), else
 * in no set order; files can be downloaded, trashed ones leave the listing. With senzaRete the
 * uploads fail as on a dropped connection. Each request is recorded as "METHOD url".
 */
class FakeDrive extends MockHttpTransport {

    /**
     * Decoded requests in arrival order; additions also synchronise on the list itself.
     */
    final List<String> richieste = new ArrayList<>();
    /** Uploaded file id -> [name, folder, metadata JSON, createdTime]; and its bytes. */
    final Map<String, String[]> file = new HashMap<>();
    /**
     * Its size numbers new uploads; trashing removes entries only from file, so ids keep growing
     * and stay unique.
     */
    final Map<String, byte[]> contenuti = new HashMap<>();
    /** Upload session -> the metadata sent to open it. */
    private final Map<String, String> sessioni = new HashMap<>();
    /**
     * Last createdTime given out, in epoch ms; raising it by at least 1 keeps uploads strictly
     * ordered even within one millisecond.
     */
    private long ultimaCreazione;
    /**
     * volatile so a test thread can switch it while the client runs on another thread.
     */
    volatile boolean senzaRete;

    /** A file already in cartella, as if uploaded at creato (RFC 3339). */
    void metti(String id, String nome, String cartella, String creato) {
        // Metadata "{}" gives the listing no properties for this file, and the empty content gives
        // size "0".
        file.put(id, new String[]{nome, cartella, "{}", creato});
        contenuti.put(id, new byte[0]);
    }

    Drive drive() {
        // The null initializer sends requests without credentials, which this transport never
        // checks.
        return new Drive.Builder(this, JacksonFactory.getDefaultInstance(), null).setApplicationName("MyFuelLog2").build();
    }

    @Override
    public LowLevelHttpRequest buildRequest(String method, String url) {
        return new MockLowLevelHttpRequest(url) {
            @Override
            public LowLevelHttpResponse execute() throws IOException {
                // Locking on the FakeDrive instance serialises requests from any thread, so the
                // maps are never changed concurrently.
                synchronized (FakeDrive.this) {
                    return rispondi();
                }
            }

            private LowLevelHttpResponse rispondi() throws IOException {
                // Decoding turns escaped quotes and spaces in q back into plain text, so the
                // substring and regex matches below see Drive's query syntax.
                String u = URLDecoder.decode(url, "UTF-8");
                synchronized (richieste) {
                    richieste.add(method + " " + u);
                }
                ByteArrayOutputStream corpo = new ByteArrayOutputStream();
                // GET requests carry no body, which leaves dati empty.
                if (getStreamingContent() != null) getStreamingContent().writeTo(corpo);
                byte[] dati = corpo.toByteArray();
                // Gzipped bodies are inflated so the upload metadata can be read as text.
                if ("gzip".equals(getContentEncoding()))
                    dati = new GZIPInputStream(new ByteArrayInputStream(dati)).readAllBytes();
                MockLowLevelHttpResponse r = new MockLowLevelHttpResponse().setContentType("application/json; charset=UTF-8");
                // The failure comes after the request is recorded, so a test still sees the
                // attempted upload in richieste.
                if (senzaRete && u.contains("/upload/")) throw new IOException("connection lost");
                // First upload step: the metadata is kept under a new session URL, returned in
                // Location for the client to send the bytes to.
                if (u.contains("uploadType=resumable")) {
                    String sessione = "https://upload.fake/session" + sessioni.size();
                    sessioni.put(sessione, new String(dati, StandardCharsets.UTF_8));
                    return r.addHeader("Location", sessione).setContent("");
                }
                // Second step: the bytes reach the session URL. Name and first parent come from
                // the kept metadata by regex, e.g. {"name":"a.zip","parents":["dir-backups"]}
                // gives a.zip in dir-backups; when a key is missing, replaceAll leaves the whole
                // metadata string.
                if (sessioni.containsKey(u)) {
                    String metadati = sessioni.get(u);
                    String id = "file" + (contenuti.size() + 1);
                    String nome = metadati.replaceAll("(?s).*\"name\"\\s*:\\s*\"([^\"]*)\".*", "$1");
                    String cartella = metadati.replaceAll("(?s).*\"parents\"\\s*:\\s*\\[\\s*\"([^\"]*)\".*", "$1");
                    ultimaCreazione = Math.max(System.currentTimeMillis(), ultimaCreazione + 1);
                    file.put(id, new String[]{nome, cartella, metadati, Instant.ofEpochMilli(ultimaCreazione).toString()});
                    contenuti.put(id, dati);
                    return r.setContent("{\"id\":\"" + id + "\",\"name\":\"" + nome + "\"}");
                }
                // Media download: the id is the path segment after /files/ up to the query string.
                if (u.contains("alt=media")) {
                    String id = u.replaceAll(".*/files/([^?]*)\\?.*", "$1");
                    return r.setContentType("application/octet-stream").setContent(contenuti.get(id));
                }
                // Any PATCH is taken as trashing: the file leaves the listing, its bytes stay in
                // contenuti.
                if (method.equals("PATCH")) {
                    file.remove(u.replaceAll(".*/files/([^?]*).*", "$1"));
                    return r.setContent("{}");
                }
                // Any folder name gets one folder with id "dir-" plus that name, so folders never
                // need creating.
                if (u.contains("mimeType = 'application/vnd.google-apps.folder' and name = '")) {
                    String nome = u.replaceAll(".*name = '([^']*)'.*", "$1");
                    return r.setContent("{\"files\":[{\"id\":\"dir-" + nome + "\",\"name\":\"" + nome + "\"}]}");
                }
                // The parent comes from q; an optional name clause narrows the result to exact
                // names. Entries are read from file on each call, so trashed files are gone.
                if (u.contains("' in parents")) {
                    String cartella = u.replaceAll(".*q='([^']*)' in parents.*", "$1");
                    List<Map.Entry<String, String[]>> trovati = new ArrayList<>();
                    for (Map.Entry<String, String[]> e : file.entrySet())
                        if (e.getValue()[1].equals(cartella) && (!u.contains("name = '") || u.contains("name = '" + e.getValue()[0] + "'")))
                            trovati.add(e);
                    // Without orderBy the HashMap iteration order is returned.
                    if (u.contains("orderBy=")) trovati.sort(ordine(u.replaceAll(".*orderBy=([^&]*).*", "$1")));
                    JSONArray elenco = new JSONArray();
                    try {
                        for (Map.Entry<String, String[]> e : trovati) {
                            JSONObject m = new JSONObject(e.getValue()[2]);
                            // size is a string as in Drive's JSON, modifiedTime repeats
                            // createdTime, and putOpt skips properties when the metadata had none.
                            elenco.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()[0]).put("size", String.valueOf(contenuti.get(e.getKey()).length))
                                    .put("createdTime", e.getValue()[3]).put("modifiedTime", e.getValue()[3])
                                    .putOpt("properties", m.optJSONObject("properties")));
                        }
                        return r.setContent(new JSONObject().put("files", elenco).toString());
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                }
                // Anything unmatched is a 404, which the client raises as an error.
                return r.setStatusCode(404).setContent("{}");
            }
        };
    }

    /** Drive's orderBy as the app asks for it: by createdTime, newest first with "desc". */
    private static Comparator<Map.Entry<String, String[]>> ordine(String orderBy) {
        // Any other ordering fails loudly instead of returning an unsorted list.
        if (!orderBy.startsWith("createdTime")) throw new IllegalArgumentException("orderBy " + orderBy);
        // Timestamps are parsed as Instants, so sorting is by time and not by text.
        Comparator<Map.Entry<String, String[]>> c = Comparator.comparing(e -> Instant.parse(e.getValue()[3]));
        return orderBy.endsWith("desc") ? c.reversed() : c;
    }
}

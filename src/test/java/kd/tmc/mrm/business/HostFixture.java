package kd.tmc.mrm.business;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.DataStore;
import kd.bos.host.HostRunner;

/**
 * Runs the host runner on a store file written from a test resource, as the README's command
 * does, and reads the store back. Dates written as ${today} or ${today-30} are relative to today.
 */
public final class HostFixture {
    private static final Pattern TODAY = Pattern.compile("\\$\\{today([+-]\\d+)?}");

    private final File store;
    private int code;

    private HostFixture(File store) {
        this.store = store;
    }

    public static HostFixture of(String resource) {
        try {
            return ofJson(text(resource));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A store file with this JSON text, for a store a test builds. */
    public static HostFixture ofJson(String json) {
        try {
            File store = File.createTempFile("store", ".json");
            store.deleteOnExit();
            Files.write(store.toPath(), json.getBytes(StandardCharsets.UTF_8));
            return new HostFixture(store);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON file for an @FILE argument, from a test resource. */
    public String file(String resource) {
        try {
            File file = File.createTempFile("records", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), text(resource).getBytes(StandardCharsets.UTF_8));
            return "@" + file.getPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one command and returns what it printed. */
    public String run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> all = new ArrayList<>();
        all.add(store.getPath());
        all.addAll(Arrays.asList(args));
        code = HostRunner.run(new PrintStream(out, true), all.toArray(new String[0]));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public int code() {
        return code;
    }

    /** A stored record (field names lower case, values typed), or null. */
    public Map<String, Object> record(String entity, Object id) {
        return reopen().record(entity, id);
    }

    public List<Map<String, Object>> records(String entity) {
        return reopen().records(entity);
    }

    /** Removes a stored record between two runs, as a source bill that went. */
    public void remove(String entity, Object id) {
        try {
            DataStore data = reopen();
            data.remove(entity, id);
            data.write(store);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private DataStore reopen() {
        try {
            return DataStore.open(store);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(String resource) throws IOException {
        try (InputStream in = HostFixture.class.getResourceAsStream("/" + resource)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            Matcher matcher = TODAY.matcher(text);
            StringBuffer out = new StringBuffer();
            while (matcher.find()) {
                Calendar day = Calendar.getInstance();
                if (matcher.group(1) != null) {
                    day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(1)));
                }
                matcher.appendReplacement(out, new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
            }
            matcher.appendTail(out);
            return out.toString();
        }
    }
}

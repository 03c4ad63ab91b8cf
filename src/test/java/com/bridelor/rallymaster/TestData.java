package com.bridelor.rallymaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/** Writes test data through the app's Firestore API and drives screens as the app joins them. */
final class TestData {

    private TestData() {
    }

    /** A document by its path, such as "Events/E/Legs/3". */
    static DocumentReference doc(String path) {
        String[] parts = path.split("/");
        DocumentReference doc = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            doc = doc.collection(parts[i]).document(parts[i + 1]);
        }
        return doc;
    }

    static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            fields.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return fields;
    }

    static void put(String path, Object... keysAndValues) {
        doc(path).set(fields(keysAndValues));
        idle();
    }

    static DocumentSnapshot read(String path) {
        return result(doc(path).get());
    }

    static <T> T read(String path, Class<T> type) {
        return read(path).toObject(type);
    }

    /** The ids of a collection's documents, such as "Events/E/Legs", in order. */
    static String ids(String path) {
        int slash = path.lastIndexOf('/');
        QuerySnapshot snapshot = result(slash < 0 ? FirebaseFirestore.getInstance().collection(path).get()
                : doc(path.substring(0, slash)).collection(path.substring(slash + 1)).get());
        StringBuilder ids = new StringBuilder();
        for (QueryDocumentSnapshot document : snapshot) {
            ids.append(ids.length() == 0 ? "" : ",").append(document.getId());
        }
        return ids.toString();
    }

    /** Deletes every event document, so that each test sees only the events it writes. */
    static void clearEvents() {
        for (QueryDocumentSnapshot event : result(FirebaseFirestore.getInstance().collection("Events").get())) {
            doc("Events/" + event.getId()).delete();
        }
        idle();
    }

    private static <T> T result(Task<T> task) {
        idle();
        return task.getResult();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BridelorPreferences", Context.MODE_PRIVATE);
    }

    /** Stores the values that the screens hand on: String, Boolean, Integer or Long. */
    static void prefs(Object... keysAndValues) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof String) editor.putString(key, (String) value);
            else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) editor.putInt(key, (Integer) value);
            else editor.putLong(key, (Long) value);
        }
        editor.commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * FileProvider keeps its roots in a static cache, which outlives the files folder that
     * Robolectric gives each test; screens that share a file need it empty.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        forgetFileProviderRoots();
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    /**
     * Resumes an export screen without letting its reads answer: Report waits for them, and is
     * offered once countView shows count.
     */
    static void assertReportWaitsForReads(Class<? extends Activity> screen, int countView, String count) {
        Activity export = Robolectric.buildActivity(screen).create().start().resume().get();
        assertFalse(export.findViewById(R.id.idbtReport).isEnabled());
        idle();
        assertEquals(count, text(export, countView));
        assertTrue(export.findViewById(R.id.idbtReport).isEnabled());
    }

    /**
     * The screen that from started, begun from its intent once from has paused, as the app hands
     * screens on.
     */
    static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> screen) {
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (!from.get().isFinishing()) {
            from.pause();
        } else {
            from.pause().stop().destroy();
        }
        forgetFileProviderRoots();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** The file under files/logs/ that the started ACTION_SEND send shares through the app's FileProvider. */
    static File sharedFile(Activity screen, Intent send) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bridelor.rallymaster.fileprovider", uri.getAuthority());
        return new File(new File(screen.getFilesDir(), "logs"), uri.getLastPathSegment());
    }

    static String contents(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of every visible TextView under view, a line each. */
    static String shown(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}

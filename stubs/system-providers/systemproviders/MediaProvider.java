// Stand-in for the system's media provider (MediaStore, authority media), which Robolectric lacks:
// the launcher's start (AppHarness.start, which the tests share) registers it, as the system has it.
package systemproviders;

import static systemproviders.Rows.cursor;
import static systemproviders.Rows.select;
import static systemproviders.Rows.sort;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The internal volume's audio (content://media/internal/audio/media, a row by its id under it): the
 * sounds a system image ships, rows of `_id`, `title`, `title_key`, `mime_type`, `duration` (ms) and
 * the ringtone-type columns `is_ringtone`, `is_notification`, `is_alarm`, picked by the caller's
 * selection and sorted by its order. Other volumes hold no audio.
 */
public class MediaProvider extends ContentProvider {
    private static final String AUDIO = "/internal/audio/media";
    private static final String[] COLUMNS = {"_id", "title", "title_key", "mime_type", "duration", "is_ringtone",
        "is_notification", "is_alarm"};
    /** The system image's sounds: title, duration, is_ringtone, is_notification, is_alarm. */
    private static final Object[][] SOUNDS = {
        {"Bells", 4_000, 1, 0, 0},
        {"Chimes", 6_000, 1, 0, 0},
        {"Ping", 800, 0, 1, 0},
        {"Dawn", 30_000, 0, 0, 1},
    };
    private final List<Map<String, Object>> audio = new ArrayList<>();

    @Override
    public boolean onCreate() {
        for (Object[] sound : SOUNDS) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("_id", (long) audio.size() + 1);
            row.put("title", sound[0]);
            row.put("title_key", ((String) sound[0]).toLowerCase(Locale.ROOT));
            row.put("mime_type", "audio/ogg");
            for (int i = 1; i < sound.length; i++) {
                row.put(COLUMNS[i + 3], sound[i]);
            }
            audio.add(row);
        }
        return true;
    }

    private List<Map<String, Object>> rows(Uri uri) {
        if (uri.getPath().equals(AUDIO)) {
            return audio;
        } else if (uri.getPath().startsWith(AUDIO + "/")) {
            return select(audio, "_id = ?", new String[]{uri.getLastPathSegment()});
        }
        return new ArrayList<>();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return cursor(projection, COLUMNS, sort(select(rows(uri), selection, args), sortOrder));
    }

    @Override
    public String getType(Uri uri) {
        List<Map<String, Object>> rows = rows(uri);
        return uri.getPath().equals(AUDIO) || rows.isEmpty() ? null : (String) rows.get(0).get("mime_type");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

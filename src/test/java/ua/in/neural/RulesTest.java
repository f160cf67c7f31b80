/*
 * Checks the rules of the code behind the screens: how SQL stores and replaces lists, what the
 * model parsers accept or refuse, HideArtists matching, Help's word forms, sizes, bitrate and
 * number parsing, VKConnect's answers on errors and with no server, and how
 * MainApplication.onCreate reads the stored sex and birthday. AUDIO is one valid audio item that
 * the tests vary by string replacement, and array joins items into a JSONArray.
 */
package ua.in.neural;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import ua.in.neural.models.Audio;
import ua.in.neural.models.Doc;
import ua.in.neural.models.Photo;
import ua.in.neural.models.User;
import ua.in.neural.models.Video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppRun {

    /**
     * Replacing one key or value turns this into each refused or extended case.
     */
    private static final String AUDIO = "{\"id\":2,\"owner_id\":1,\"artist\":\"Синий Город\",\"title\":\"Дорога\",\"duration\":180,\"url\":\"http://h/a2.mp3\"}";

    private static JSONArray array(String... items) throws Exception {
        // Items are joined with commas inside brackets, so each argument must be a complete JSON
        // value.
        return new JSONArray("[" + String.join(",", items) + "]");
    }

    @Test
    public void storedListsKeepHiddenEntriesOutAreReplacedAndDecodeEachType() throws Exception {
        String hidden = "{\"id\":3,\"owner_id\":1,\"artist\":\"Coldplay\",\"title\":\"Yellow\",\"duration\":200,\"url\":\"http://h/a3.mp3\"}";
        // updateList returns what it stored; the hidden-artist item is dropped, so 2 in gives 1.
        assertEquals(1, SQL.updateList(array(AUDIO, hidden), "all_audio", 0).size());
        // The key "audio1_2" is "audio", owner 1, "_", id 2, so the path and size attach to
        // AUDIO's entry, and getList then returns them on the Audio.
        SQL.setFile("audio1_2", "/music/a2.mp3", 2880000);
        List<Object> stored = SQL.getList("all_audio", 0);
        assertEquals(1, stored.size());
        assertEquals("/music/a2.mp3", ((Audio) stored.get(0)).getUri());
        assertEquals(2880000, ((Audio) stored.get(0)).getSize());

        // Each update replaces the whole list, and null empties it.
        SQL.updateList(array(hidden.replace("Coldplay", "Glass Harbour")), "all_audio", 0);
        assertEquals("Glass Harbour", ((Audio) SQL.getList("all_audio", 0).get(0)).getArtist());
        SQL.updateList(null, "all_audio", 0);
        assertEquals(0, SQL.getList("all_audio", 0).size());

        // The video titled with the hidden name is dropped, so one of the two stays.
        SQL.updateList(array("{\"id\":1,\"owner_id\":1,\"title\":\"Coldplay live\",\"description\":\"\",\"duration\":5,\"photo_320\":\"p\",\"player\":\"x\"}",
                "{\"id\":2,\"owner_id\":1,\"title\":\"Закат\",\"description\":\"\",\"duration\":5,\"photo_320\":\"p\",\"player\":\"x\"}"), "all_video", 1);
        SQL.updateList(array("{\"id\":1,\"owner_id\":1,\"photo_75\":\"s\",\"photo_604\":\"m\"}"), "all_photo", 2);
        SQL.updateList(array("{\"id\":1,\"owner_id\":1,\"title\":\"a.pdf\",\"ext\":\"pdf\",\"size\":10,\"url\":\"u\"}"), "all_doc", 3);
        // Groups are stored with negated ids: 7 is dropped for the hidden name and 8 comes back as
        // -8.
        SQL.updateList(array("{\"id\":7,\"name\":\"Coldplay fans\",\"members_count\":3}", "{\"id\":8,\"name\":\"Клуб\",\"members_count\":4}"), "groups", 4);
        SQL.updateList(array("{\"id\":9,\"first_name\":\"Иван\",\"last_name\":\"Петров\",\"sex\":2}"), "friends_all", 5);
        assertEquals("Закат", ((Video) SQL.getList("all_video", 1).get(0)).getTitle());
        assertEquals(1, SQL.getList("all_video", 1).size());
        assertEquals("m", ((Photo) SQL.getList("all_photo", 2).get(0)).getPhoto());
        assertEquals("a.pdf", ((Doc) SQL.getList("all_doc", 3).get(0)).getTitle());
        assertEquals(List.of(-8), ids(SQL.getList("groups", 4)));
        assertEquals("Иван Петров", ((User) SQL.getList("friends_all", 5).get(0)).name);
    }

    private static List<Integer> ids(List<Object> users) {
        List<Integer> ids = new ArrayList<>();
        for (Object user : users)
            ids.add(((User) user).id);
        return ids;
    }

    @Test
    public void theParsersTakeWhatTheyCanAndRefuseWhatTheyCant() {
        // An audio with no url is refused (null), and so is one by a hidden artist.
        assertNull(Audio.newInstance(AUDIO.replace("\"url\"", "\"link\"")));
        assertNull(Audio.newInstance(AUDIO.replace("Синий Город", "Coldplay")));
        assertEquals(2, Audio.newInstance(AUDIO.replace("}", ",\"size\":9}")).getSize());
        assertEquals(12000, Audio.newInstance(AUDIO.replace("}", ",\"size\":12000}")).getSize());
        assertTrue(Audio.newInstance(AUDIO.replace("}", ",\"isCache\":1}")).isCache());

        String video = "{\"id\":1,\"owner_id\":1,\"title\":\"t\",\"description\":\"\",\"duration\":5,\"photo_320\":\"p320\",\"player\":\"x\"";
        // A video without photo_320 is refused.
        assertNull(Video.newInstance(video.replace("\"photo_320\"", "\"photo_130\"") + "}"));
        Video noSmallest = Video.newInstance(video + ",\"files\":{\"mp4_720\":\"v720\"}}");
        // With only a 720 file, getSizes is empty; getBigPhoto falls back to photo_320 when
        // photo_640 is missing.
        assertEquals(0, noSmallest.getSizes().size());
        assertEquals("p320", noSmallest.getBigPhoto());
        Video gaps = Video.newInstance(video + ",\"photo_640\":\"p640\",\"files\":{\"mp4_240\":\"v240\",\"mp4_720\":\"v720\"}}");
        // With both 240 and 720 present, both are kept in that order, and photo_640 is preferred.
        assertEquals(List.of("v240", "v720"), gaps.getSizes());
        assertEquals("p640", gaps.getBigPhoto());

        Photo photo = Photo.newInstance("{\"id\":1,\"owner_id\":1,\"photo_75\":\"s\",\"photo_1280\":\"l\",\"photo_604\":\"m\",\"width\":800,\"height\":600}");
        // getPhoto picks photo_604 even when photo_1280 exists; the title is built from width and
        // height.
        assertEquals("m", photo.getPhoto());
        assertEquals("s", photo.getPoster());
        assertEquals("Размер: 800x600", photo.getTitle());
        // A photo with no image sizes is refused.
        assertNull(Photo.newInstance("{\"id\":1,\"owner_id\":1}"));

        String doc = "{\"id\":1,\"owner_id\":1,\"title\":\"a.jpg\",\"ext\":\"jpg\",\"size\":10,\"url\":\"u\"";
        // A jpg document without previews is not a photo, photo_130 wins over photo_100, and one
        // without size is refused.
        assertFalse(Doc.newInstance(doc + "}").isPhoto());
        assertEquals("d100", Doc.newInstance(doc + ",\"photo_100\":\"d100\"}").getPhoto());
        assertEquals("d130", Doc.newInstance(doc + ",\"photo_100\":\"d100\",\"photo_130\":\"d130\"}").getPhoto());
        assertNull(Doc.newInstance(doc.replace("\"size\":10,", "") + "}"));

        // parseUser here reads a group: id 7 becomes -7, members_count goes into sex, and
        // photo_100 gets a default image; parseGroup reads a person's fields.
        User group = User.parseUser("{\"id\":7,\"name\":\"Клуб\",\"members_count\":40}");
        assertEquals(-7, group.id);
        assertEquals(40, group.sex);
        assertEquals("http://vk.com/images/camera_b.gif", group.photo_100);
        User user = User.parseGroup("{\"id\":9,\"first_name\":\"Иван\",\"last_name\":\"Петров\",\"sex\":2,\"online\":1,\"photo_100\":\"u100\"}");
        assertEquals(9, user.id);
        assertTrue(user.online);
        assertEquals("u100", user.photo_100);
    }

    @Test
    public void hiddenArtistsMatchAnyCaseAndPartOfTheNameBarOneException() {
        // Matching ignores case and finds the name inside a longer one, but the same word after
        // "feat." is not matched.
        assertTrue(HideArtists.isCheck("ТОКИО и друзья"));
        assertFalse(HideArtists.isCheck("Oxxxymiron feat. Токио"));
        assertFalse(HideArtists.isCheck("Silver Maple"));
    }

    @Test
    public void helpsWordFormsSizesBitrateAndNumbers() {
        String[] forms = {"файл", "файла", "файлов"};
        // Russian plural forms go by the last digits: 1 and 21 take the first form, 3 the second,
        // and 5, 12 and 112 the third, since 12 is in the teens.
        assertEquals("1 файл", Help.declOfNum(1, forms));
        assertEquals("3 файла", Help.declOfNum(3, forms));
        assertEquals("5 файлов", Help.declOfNum(5, forms));
        assertEquals("12 файлов", Help.declOfNum(12, forms));
        assertEquals("21 файл", Help.declOfNum(21, forms));
        assertEquals("112 файлов", Help.declOfNum(112, forms));

        // Below 1024 bytes the size stays in B; above that it takes one decimal of the next unit,
        // so 1536 / 1024 = 1.5 KB.
        assertEquals("1023 B", Help.formatFileSize(1023));
        assertEquals("1.5 KB", Help.formatFileSize(1536));
        assertEquals("1.0 MB", Help.formatFileSize(1048576));
        assertEquals("2.0 GB", Help.formatFileSize(2147483648L));

        // 3000000 bytes over 180 s is about 133 kbps (3000000 * 8 / 180 / 1000) and is reported as
        // 128, while 6000000 * 8 / 150 / 1000 = 320 exactly.
        assertEquals(128, Help.bitrate(180, 3000000));
        assertEquals(320, Help.bitrate(150, 6000000));

        // Only the first run of digits counts ("abc42x7" gives 42), the sign is dropped, and no
        // digits or a value too large for an int give 0.
        assertEquals(42, (int) Help.parseInt("abc42x7"));
        assertEquals(5, (int) Help.parseInt(-5));
        assertEquals(0, (int) Help.parseInt("нет"));
        assertEquals(0, (int) Help.parseInt("99999999999"));
    }

    @Test
    public void vkAnswersNothingWhenNoServerAnswersAndItsErrorWhenOneComes() throws Exception {
        // An expired token gets error_code 5 in both api forms, and a wrong password gets
        // invalid_client.
        MainApplication.accessToken = "expired";
        JSONObject refused = VKConnect.api("audio.get", new ArrayList<>(List.of(new BasicNameValuePair("owner_id", "1001"))));
        assertEquals(5, refused.getJSONObject("error").getInt("error_code"));
        assertEquals(5, VKConnect.api("audio.get", "owner_id=1001").getJSONObject("error").getInt("error_code"));
        assertEquals("invalid_client", VKConnect.login("ivan@example.com", "wrong").getString("error"));

        // With nothing listening, api and login return empty JSON objects instead of throwing.
        MainApplication.getSharedPreferences().edit().putString("vk_host", "http://127.0.0.1:1").commit();
        assertEquals(0, VKConnect.api("audio.get", new ArrayList<>()).length());
        assertEquals(0, VKConnect.api("users.get").length());
        assertEquals(0, VKConnect.login("ivan@example.com", "kiev2016").length());
    }

    @Test
    public void theStoredSexAndBirthdayAreReadAtStart() {
        // A stored ads_sex of 1 is read as userSex 2 and 2 as 1; month 4 in GregorianCalendar is
        // May, matching "12.5.1990".
        MainApplication.getSharedPreferences().edit().putInt("ads_sex", 1).putString("ads_bdate", "12.5.1990").commit();
        app.onCreate();
        assertEquals(2, MainApplication.userSex);
        assertEquals(new GregorianCalendar(1990, 4, 12).getTime(), MainApplication.userBdate);

        MainApplication.getSharedPreferences().edit().putInt("ads_sex", 2).putString("ads_bdate", "3.11").commit();
        app.onCreate();
        // A birthday without a year leaves userBdate null.
        assertEquals(1, MainApplication.userSex);
        assertNull(MainApplication.userBdate);

        MainApplication.getSharedPreferences().edit().putInt("ads_sex", 0).putString("ads_bdate", "12.5.1990").commit();
        app.onCreate();
        // ads_sex 0 stays 0; after the first onCreate sets the date, the unreadable birthday keeps
        // the value already set.
        MainApplication.getSharedPreferences().edit().putString("ads_bdate", "12.май.1990").commit();
        app.onCreate();
        assertEquals(0, MainApplication.userSex);
        assertEquals(new GregorianCalendar(1990, 4, 12).getTime(), MainApplication.userBdate);
    }
}

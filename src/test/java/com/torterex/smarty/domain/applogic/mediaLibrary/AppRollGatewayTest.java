/*
 * Checks how the app roll groups media. Five copies of one camera JPEG are stored with JSON
 * metadata giving session, folder and group ids, MediaStoreSyncService is run, and the setup waits
 * until the gateway counts all five. getMedia with no filter returns one item for the two files
 * that share session 15, folder 100 and group 1. getMedia with a session, folder and group returns
 * only the files that match all three.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.torterex.smarty.domain.model.mediaLibrary.AppRollMedia;
import com.torterex.smarty.service.MediaStoreSyncService;
import com.torterex.smarty.testing.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Grouping of the app roll: a burst is one item of the roll, and its members are its group. */
@RunWith(RobolectricTestRunner.class)
public class AppRollGatewayTest {

    private static void put(String name, String session, int folder, int group) throws Exception {
        // GOPR0001.JPG with session 15 is stored as GOPR0001_15_high.JPG; every file gets the same
        // bytes, and the metadata sets mtype 3.
        PhoneHost.putMedia(name.replace(".", "_" + session + "_high."),
                Files.readAllBytes(Paths.get("stubs/server/camera-media/DCIM/100GOPRO", "G0010001.JPG")),
                "{\"folder_id\":" + folder + ",\"group_id\":" + group + ",\"mtype\":3,\"session_id\":\"" + session + "\"}");
    }

    /**
     * Keeps the first 8 characters of each name, such as G0010001, so the session suffix is
     * dropped.
     */
    private static Set<String> names(List<AppRollMedia> media) {
        Set<String> names = new HashSet<>();
        for (AppRollMedia m : media)
            names.add(m.getFileName().substring(0, 8));
        return names;
    }

    @Before
    public void setUp() throws Exception {
        PhoneHost.boot();
        // One file in group 0, two in session 15 folder 100 group 1, one in folder 101, and one in
        // session 16 that otherwise matches the pair.
        put("GOPR0001.JPG", "15", 100, 0);
        put("G0010001.JPG", "15", 100, 1);
        put("G0010002.JPG", "15", 100, 1);
        put("G0020001.JPG", "15", 101, 1);
        put("G0030001.JPG", "16", 100, 1);
        PhoneHost.app().startService(new Intent(PhoneHost.app(), MediaStoreSyncService.class));
        PhoneHost.runStartedCommands();
        // getMediaCount reaches 5, counting every stored file before any grouping.
        assertTrue(PhoneHost.waitFor(() -> new AppRollGateway().getMediaCount(PhoneHost.app()) == 5, 10000));
    }

    @Test
    public void theRollShowsOneItemPerSessionFolderAndGroup() {
        List<AppRollMedia> roll = new AppRollGateway().getMedia(PhoneHost.app());
        // Five files give four items, because only the pair sharing session, folder and group is
        // merged.
        assertEquals(4, roll.size());
        Set<String> names = names(roll);
        assertTrue(names.containsAll(Set.of("GOPR0001", "G0020001", "G0030001")));
        // Exactly one of the two grouped files stands for the group; the test does not fix which
        // one.
        assertTrue(names.contains("G0010001") ^ names.contains("G0010002"));
    }

    @Test
    public void aGroupHoldsTheMembersOfItsSessionAndFolderOnly() {
        // Group 1 in folder 101 or session 16 is left out, so the id alone does not make a group.
        assertEquals(Set.of("G0010001", "G0010002"), names(new AppRollGateway().getMedia(PhoneHost.app(), "15", 100, 1)));
        assertEquals(Set.of("G0020001"), names(new AppRollGateway().getMedia(PhoneHost.app(), "15", 101, 1)));
    }
}

/*
 * Checks what the app leaves in storage after downloading from the backend: each module's runnable
 * files and recorded version, the hero and drawer header images, the tutorial pages and client
 * assets, compared byte for byte with what the file server serves. The second test edits the
 * cached payload JSON and restarts on it, expecting only changed or missing files to be fetched
 * again and an outdated module folder and image to be removed.
 */
package com.cyretra.essenzaapp;

import com.cyretra.essenzaapp.bus.events.DrawerHeaderImageEvent;
import com.cyretra.essenzaapp.data.models.core.AppSettings;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;
import com.cyretra.essenzaapp.data.state.ModuleRepository;
import com.cyretra.essenzaapp.data.state.PayloadRepository;
import com.cyretra.essenzaapp.events.flags.HeroImageEvent;
import com.cyretra.essenzaapp.events.flags.TutorialReadyEvent;
import com.cyretra.essenzaapp.util.AppStorage;
import com.cyretra.essenzaapp.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(EssenzaTestRunner.class)
public class DownloadsTest {
    /**
     * The path is appended to the file server URL as is, so the assertions compare storage with
     * the server's own bytes.
     */
    private static byte[] served(String path) throws Exception {
        try (InputStream in = new URL(AppHarness.backend.getFileServerUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void launchLeavesModulesImagesTutorialAndAssetsOnDisk() throws Exception {
        PayloadRepositoryTest.Events events = PayloadRepositoryTest.subscribe();
        // An earlier run queued News's download, which never finished: it has no version yet.
        ModuleRepository.setRunnable(7, false);
        // Saved before launch so the unfinished record is in place when the app starts; the loop
        // below then expects module 7 too to end at its payload version.
        ModuleRepository.saveModules();
        File storage = AppStorage.getStorageDirectory(AppHarness.launch());

        for (PartnerClientModule module : PayloadRepository.getPayload().getPartnerClient().getModules()) {
            assertTrue(new File(ModuleRepository.getRunnablePath(module.getModuleID()), "index.html").exists());
            // The recorded version must equal the payload's version for every module, including
            // module 7, whose saved record had none.
            assertEquals(module.getVersion(), (int) ModuleRepository.getVersionCurrentlyDownloaded(module.getModuleID()));
            // Its page loads Cordova's cordova.js from the system assets copied to storage.
            AppHarness.waitFor(() -> new File(ModuleRepository.getRunnablePath(module.getModuleID()), "../../assets/system/cordova.js").length() > 0);
        }
        // Each event must be posted exactly once; the subscriber was registered before launch, so
        // events fired during startup count.
        AppHarness.waitFor(() -> events.count(HeroImageEvent.class) == 1 && events.count(DrawerHeaderImageEvent.class) == 1
                && events.count(TutorialReadyEvent.class) == 1);
        AppSettings settings = PayloadRepository.getPayload().getAppSettings();
        assertArrayEquals(served(settings.getAndroidHeroImageFileLocation()), Files.readAllBytes(new File(storage, "images/hero.png").toPath()));
        assertArrayEquals(served(settings.getLeftNavHeaderImageFileLocation()), Files.readAllBytes(new File(storage, "images/drawer_header.png").toPath()));
        // The zip's page (480 px wide) replaced the bundled walkthrough page (120 px).
        assertEquals(480, ImageIO.read(new File(storage, "tutorial/page1.png")).getWidth());

        // Client assets keep their server path under assets/client, so /client/assets/style.css is
        // stored at assets/client/assets/style.css.
        assertArrayEquals(served("/client/assets/style.css"), Files.readAllBytes(new File(storage, "assets/client/assets/style.css").toPath()));
        // cordova.js (asset 2) is not downloaded but counts as downloaded.
        assertFalse(new File(storage, "assets/client/assets/cordova.js").exists());
        // The saved versions are JSON keyed by asset ID, where "2":1 is asset 2 at version 1; the
        // preference is polled rather than read once.
        AppHarness.waitFor(() -> Preferences.getString("DownloadedAssetVersions_Key").contains("\"2\":1"));
    }

    @Test
    public void nextPayloadDownloadsOnlyWhatChangedOrIsMissing() throws Exception {
        // The hero image on disk marks the first round as done; the subscriber is registered only
        // after it, so the HeroImageEvent counted below comes from the restart.
        File storage = AppStorage.getStorageDirectory(AppHarness.launch());
        File modules = new File(storage, "runnableModules");
        File hero = new File(storage, "images/hero.png");
        AppHarness.waitFor(hero::exists);
        PayloadRepositoryTest.Events events = PayloadRepositoryTest.subscribe();

        // Folders are named by module ID and version; deleting one file of module 8 leaves it
        // incomplete, while changing module 9's index.html shows whether an unchanged version is
        // downloaded again.
        File missing = new File(modules, "8-v1/module.js");
        assertTrue(missing.delete());
        File upToDate = new File(modules, "9-v2/index.html");
        Files.write(upToDate.toPath(), "kept".getBytes());
        // News (module 7) goes from v3 to v4; the hero image is back on the default payload's one.
        String cached = Preferences.getString("Payload_Key").replace("\"Version\":3", "\"Version\":4")
                .replace(PayloadRepository.getPayload().getAppSettings().getAndroidHeroImageFileLocation(),
                        PayloadRepository.getDefaultPayload().getAppSettings().getAndroidHeroImageFileLocation());
        // The edited JSON is parsed back into a MobileAppPayload, with module 7 moved from version
        // 3 to 4, and given to PayloadRepositoryTest.restart.
        PayloadRepositoryTest.restart(MobileAppPayload.GetFromJsonString(cached));

        // All five conditions are polled together because the downloads run in the background;
        // module 8 must be runnable again once module.js is back.
        AppHarness.waitFor(() -> ModuleRepository.getVersionCurrentlyDownloaded(7) == 4 && ModuleRepository.isModuleRunnable(7)
                && missing.exists() && ModuleRepository.isModuleRunnable(8) && events.count(HeroImageEvent.class) == 1);
        assertTrue(new File(modules, "7-v4/index.html").exists());
        // The old version's folder must be gone once version 4 is in place.
        assertFalse(new File(modules, "7-v3").exists());
        assertTrue(ModuleRepository.isModuleRunnable(9));
        assertEquals("kept", new String(Files.readAllBytes(upToDate.toPath())));
        // Going back to the default payload's hero image location must remove the downloaded hero
        // file.
        assertFalse(hero.exists());
    }
}

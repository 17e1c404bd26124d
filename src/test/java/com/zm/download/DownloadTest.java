/*
 * Robolectric tests of the download manager against a stub server. setUp serves 30000 seeded
 * random bytes from a temporary update directory. It nulls the static singletons of the manager
 * and the download thread so that no state carries over between tests, and then gets a fresh
 * manager. One test queues several jobs and checks the resulting files, the install intent and the
 * toasts once the last job lands. The other test covers resuming from a partial _tmp file, status
 * strings, stopping, failing and retrying, and a server that ignores Range.
 */
package com.zm.download;

import static com.zm.qyhjfkb.StartTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * U and R end in the same update/ folder name, and R differs only by an extra redirect
	 * segment. A file written by serve() can therefore be fetched under either prefix.
	 */
	static final String U = "http://res-host.example/qyhjfkb/update/", R = "http://res-host.example/redirect/qyhjfkb/update/";
	StubServer mServer;
	byte[] mData = new byte[30000];
	File mDir;
	Application mApp = RuntimeEnvironment.getApplication();
	AEEDownloadManager mMgr;

	@Before
	public void setUp() throws Exception {
		mServer = StubServer.start();
		mServer.updateDir = Files.createTempDirectory("srv").toFile();
		// Seed 7 gives the same payload on every run.
		new java.util.Random(7).nextBytes(mData);
		mDir = Files.createTempDirectory("dl").toFile();
		// Both singletons are static and outlive a test, so they are nulled here before
		// GetInstance builds new ones.
		ReflectionHelpers.setStaticField(AEEDownloadManager.class, "m_instance", null);
		ReflectionHelpers.setStaticField(AEEDownloadThread.class, "m_instance", null);
		mMgr = AEEDownloadManager.GetInstance(mApp);
	}

	File serve(String name) throws Exception {
		return Files.write(new File(mServer.updateDir, name).toPath(), mData).toFile();
	}

	byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void queueDownloadsOneAfterAnother() throws Exception {
		serve("g.apk");
		serve("r.bin");
		serve("e.bin");
		String d = mDir + "/", upd = mDir + "/update/";
		File ver = new File(mDir, "res1/version.dat");
		ver.getParentFile().mkdirs();
		ver.createNewFile();
		// The .apk download is expected to be handed to the package installer, and its last
		// argument, "done", is expected to show as a toast.
		mMgr.AddDownload(R + "g.apk", d, "t", "g.apk", 0, "done");
		// Queues the same URL as the line above, this time under another file name.
		mMgr.AddDownload(R + "g.apk", d, "t", "h.apk", 1, "");
		// Neither this unreachable host nor the missing none.bin below may show its "bad" text or
		// leave a file behind.
		mMgr.AddDownload("http://nohost.example/x.bin", d, "t", "", 0, "bad");
		// With an empty file name, the file is saved under the URL's last segment, here e.bin.
		mMgr.AddDownload(U + "e.bin", d, "t", "", 0, "");
		mMgr.AddDownload(U + "none.bin", d, "t", "n.bin", 0, "bad");
		// Downloads into update/ as res1.pkg. The wait below expects res1/version.dat to be
		// deleted once this job lands.
		mMgr.AddDownload(U + "r.bin", upd, "t", "res1.pkg", 0, "");
		File pkg = new File(upd, "res1.pkg");
		// This is the last job queued, so once it is done the earlier files are checked too.
		waitFor("res1.pkg", 20, () -> pkg.exists() && !ver.exists());
		assertArrayEquals(mData, read(pkg));
		assertArrayEquals(mData, read(new File(mDir, "e.bin")));
		assertArrayEquals(mData, read(new File(mDir, "g.apk")));
		// g.apk.dat, stored next to the file, holds the MD5 digest of the download URL's bytes.
		assertArrayEquals(MessageDigest.getInstance("MD5").digest((R + "g.apk").getBytes()), read(new File(mDir, "g.apk.dat")));
		Intent i = shadowOf(mApp).getNextStartedActivity();
		assertEquals(new File(mDir, "g.apk").getPath(), i.getData().getPath());
		assertEquals("com.android.packageinstaller", i.getComponent().getPackageName());
		assertTrue(ShadowToast.showedToast("done") && ShadowToast.showedToast("已在下载队列"));
		assertFalse(ShadowToast.showedToast("bad"));
		assertFalse(new File(d, "x.bin").exists() || new File(d, "n.bin").exists() || new File(d, "none.bin").exists());
	}

	@Test
	public void taskResumesFailsAndRestarts() throws Exception {
		serve("t.bin");
		// The partial file holds the first 10000 of the 30000 bytes, and the finished file must
		// still equal all 30000.
		Files.write(new File(mDir, "t.bin_tmp").toPath(), Arrays.copyOf(mData, 10000));
		String d = mDir + "/";
		mMgr.AddDownloadEx(R + "t.bin", d, "t", "", 0, "", 0);
		File t = new File(mDir, "t.bin");
		waitFor("t.bin", 20, () -> t.exists());
		assertArrayEquals(mData, read(t));
		// Status strings have the form "state|percent". Here 1|100 is a finished task that is
		// still listed.
		assertEquals("1|100", mMgr.GetDownloadStatus(R + "t.bin"));
		mMgr.StopDownload(R + "t.bin");
		// Stopping removes the finished task, after which its status reads 0|0.
		waitFor("removed", 5, () -> mMgr.GetDownloadStatus(R + "t.bin").equals("0|0"));

		// late.bin is not served yet, so this task fails and its status starts with 2|.
		mMgr.AddDownloadEx(U + "late.bin", d, "t", "", 0, "", 1);
		waitFor("failed", 20, () -> mMgr.GetDownloadStatus(U + "late.bin").startsWith("2|"));
		File late = new File(mDir, "late.bin");
		assertFalse(late.exists());
		serve("late.bin");
		// Queuing the URL again after the file exists restarts the failed task. Unlike t.bin,
		// which was queued with 0, this task reaches 0|0 without StopDownload.
		mMgr.AddDownloadEx(U + "late.bin", d, "t", "", 0, "", 1);
		waitFor("restarted and removed", 20, () -> late.exists() && mMgr.GetDownloadStatus(U + "late.bin").equals("0|0"));
		assertArrayEquals(mData, read(late));

		serve("w.bin");
		Files.write(new File(mDir, "w.bin_tmp").toPath(), Arrays.copyOf(mData, 10000));
		// With ignoreRange set, the stub answers a resume request with the whole file, and the
		// result must still equal the 30000 bytes.
		mServer.ignoreRange = true;
		try {
			mMgr.AddDownloadEx(U + "w.bin", d, "t", "", 0, "", 1);
			File w = new File(mDir, "w.bin");
			waitFor("w.bin", 20, () -> w.exists());
			assertArrayEquals(mData, read(w));
		} finally {
			// Reset inside finally so that a failing assertion does not leave the flag set.
			mServer.ignoreRange = false;
		}
	}
}

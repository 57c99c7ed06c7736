package com.qihoo.pdown.taskmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PdownMgrTest {

	@Test
	public void plainUrlsAndPdownLinks() {
		PdownMgr p = new PdownMgr();
		// Surrounding spaces are trimmed, and a plain URL gives type 2.
		p.ParsePdown(" http://h/a.apk ");
		assertEquals(2, p.GetDownloadType());
		assertEquals("http://h/a.apk", p.GetHttpUrl());
		assertFalse(p.IsHttps());

		// hash and len together add P2P (bit 1)
		p.ParsePdown("pdown://http=https://h/b.apk|len=1234|hash=ABCDEF|p2p=7");
		assertEquals(3, p.GetDownloadType());
		assertEquals("https://h/b.apk", p.GetHttpUrl());
		// IsHttps follows the scheme of the http field.
		assertTrue(p.IsHttps());
		assertEquals(1234L, p.GetFileLength());
		// The hash is stored in lower case.
		assertEquals("abcdef", p.GetFileHash());
		assertEquals(7, p.GetP2PMaxConn());

		// a hash without a length is HTTP only, and nothing stays from the last link
		p.ParsePdown("pdown://http=http://h/c.apk|hash=ab|len=x");
		assertEquals(2, p.GetDownloadType());
		// "len=x" is not a number and gives 0, so the hash alone adds no P2P; p2p falls back to 0
		// once the field is missing.
		assertEquals(0L, p.GetFileLength());
		assertEquals(0, p.GetP2PMaxConn());
	}
}

/*
 * Checks StoreUtil's parsing and lookup helpers, CameraList's import, sorting, favourites and
 * appends, and the two readLine methods. Tests that touch record stores start the emulator first.
 * They also share the "camlist" store, which is why several of them import a fresh list before
 * checking it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class StoreRulesTest {
    static DataInputStream stream(String text) {
        return new DataInputStream(new ByteArrayInputStream(text.getBytes()));
    }

    @Test
    void getAttributeReadsPlainAndQuotedValues() {
        // Attributes are space-separated name=value pairs. A quoted value may hold spaces and
        // comes back without quotes. A missing name or a null string gives null.
        assertEquals("5", StoreUtil.getAttribute("c=5", "c"));
        assertEquals("7", StoreUtil.getAttribute("c=7 t=x", "c"));
        assertEquals("a b", StoreUtil.getAttribute("t=\"a b\" c=7", "t"));
        assertEquals("7", StoreUtil.getAttribute("t=\"a b\" c=7", "c"));
        assertNull(StoreUtil.getAttribute("t=1", "c"));
        assertNull(StoreUtil.getAttribute(null, "c"));
    }

    @Test
    void indexOfTripleCountsCellsAndMapsMissingToZero() {
        // Results are cell numbers, not character positions. "xyz" and "nda" both give 0, the same
        // as "and" in cell 0.
        assertEquals(0, StoreUtil.indexOfTriple(App.codeList, "and"));
        assertEquals(44, StoreUtil.indexOfTriple(App.codeList, "rus"));
        assertEquals(51, StoreUtil.indexOfTriple(App.codeList, "zoo"));
        assertEquals(0, StoreUtil.indexOfTriple(App.codeList, "xyz"));
        assertEquals(0, StoreUtil.indexOfTriple(App.codeList, "nda"));
    }

    @Test
    void categoriesAreCountedAndSortedByIndex() throws Exception {
        Emulator.start();
        // Each camera takes three lines (ID, title, category code), and "#end" ends the list. The
        // codes appear in the file order zoo, usa, rus, and, rus.
        CameraList.importList(stream("a\nA\nzoo\nb\nB\nusa\nc\nC\nrus\nd\nD\nand\ne\nE\nrus\n#end\n"));
        CameraList[] entries = CameraList.loadAll();
        // Six slots: two nulls at the front, in step with the webcam list's ".." and "Favourites"
        // rows, then four categories.
        assertEquals(6, entries.length);
        assertNull(entries[0]);
        assertNull(entries[1]);
        // Entries are sorted by category index (0, 44, 49, 51), not by file order. id holds the
        // count, so rus, listed twice, has 2.
        String[] attrs = {"c=0", "c=44", "c=49", "c=51"};
        String[] counts = {"1", "2", "1", "1"};
        for (int i = 0; i < attrs.length; ++i) {
            assertEquals(attrs[i], entries[i + 2].attrs);
            assertEquals(counts[i], entries[i + 2].id);
            assertEquals(App.categoryLabels[Integer.parseInt(attrs[i].substring(2))], entries[i + 2].title);
        }
    }

    @Test
    void addFavouriteKeepsThePartBeforeTheEqualsSignAndRejectsPrefixes() {
        // Favourites are compared by the part before '='. A second "Neva=" entry is refused even
        // with another address. "Ne", a prefix of Neva, is refused, but "Nevada" is accepted. An
        // entry without '=' is compared whole.
        assertTrue(CameraList.addFavourite("Neva=http://a.example/1.png"));
        assertFalse(CameraList.addFavourite("Neva=http://b.example/2.png"));
        assertFalse(CameraList.addFavourite("Ne"));
        assertTrue(CameraList.addFavourite("Nevada"));
        assertTrue(CameraList.addFavourite("http://a.example/1.png"));
    }

    @Test
    void importSkipsCommentAndEmptyLines() throws Exception {
        Emulator.start();
        CameraList.importList(stream("1001\nTitle\nrus\n#end\n"));
        byte[] plain = StoreUtil.readRecord("camlist");
        // Comment lines starting with ';', even after leading spaces, and empty lines must leave
        // the stored bytes identical to the plain import.
        CameraList.importList(stream("; cameras\n\n1001\n  ; the title\nTitle\n\nrus\n#end\n"));
        assertArrayEquals(plain, StoreUtil.readRecord("camlist"));
    }

    @Test
    void lastLineWithoutNewlineIsRead() {
        // StoreUtil.readLine accepts \r\n, returns "" for an empty line, reads a last line that
        // has no newline, and gives null at the end. App.readLine is checked the same way for \n.
        DataInputStream in = stream("a\r\n\nb");
        assertEquals("a", StoreUtil.readLine(in));
        assertEquals("", StoreUtil.readLine(in));
        assertEquals("b", StoreUtil.readLine(in));
        assertNull(StoreUtil.readLine(in));
        in = stream("a\nb");
        assertEquals("a", App.readLine(in));
        assertEquals("b", App.readLine(in));
        assertNull(App.readLine(in));
    }

    @Test
    void withNoStoredListAnAddedEntryStartsOne() throws Exception {
        Emulator.start();
        // With the store deleted, loadAll returns only the two leading slots. The appended entry
        // must start a new list, found by the bare category number without "c=".
        RecordStore.deleteRecordStore("camlist");
        assertEquals(2, CameraList.loadAll().length);
        CameraList.appendEntry("http://a.example/1.png", "First", "c=44");
        assertEquals(1, CameraList.findByCategory("44").size());
    }

    @Test
    void nonAsciiTitleSurvivesAndTheNextEntryStaysIntact() throws Exception {
        Emulator.start();
        // Importing only "#end" leaves an empty list. The second entry is then checked field by
        // field, since a wrong stored size for the multi-byte title would shift where the next
        // entry starts.
        CameraList.importList(stream("#end\n"));
        CameraList.appendEntry("http://a.example/1.png", "Caf\u00e9 \u041c\u043e\u0441\u043a\u0432\u0430", "c=44");
        CameraList.appendEntry("http://b.example/2.png", "Next", "c=44");
        Vector found = CameraList.findByCategory("44");
        assertEquals(2, found.size());
        assertEquals("Caf\u00e9 \u041c\u043e\u0441\u043a\u0432\u0430", ((CameraList) found.elementAt(0)).title);
        assertEquals("http://b.example/2.png", ((CameraList) found.elementAt(1)).id);
        assertEquals("Next", ((CameraList) found.elementAt(1)).title);
    }
}

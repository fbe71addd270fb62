/*
 * Tests for MiriLin that build small WAV, RF64, W64 and M4A files byte by byte in a temporary
 * folder. Each test reads them through MiriLin, then checks the format fields, the bext metadata,
 * the error codes and the written copies or conversions. Data flows from the static builders
 * (chunk, wav, rf64, w64Chunk, w64) through file() to disk, and then through read(), which calls
 * setSrcFile before readFile. Most written outputs are read back by a fresh MiriLin and checked
 * with assertFormat and assertAudioAtEnd.
 */
package mirilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Tests build their own small wave files: 8000 Hz, mono, 16 bit PCM, 24000 audio bytes (1.5 s).
 */
public class MiriLinTest {

   /**
    * JUnit creates a fresh folder for each test and deletes it afterwards, so file names can
    * repeat across tests.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   // A copy loop that never ends holds the copy lock, so each test has a time limit.
   @Rule
   public Timeout timeout = Timeout.seconds(60);

   /**
    * 24000 bytes are 12000 samples of 2 bytes, which gives 1.5 s at 8000 Hz; the even length means
    * the data chunk never needs a pad byte.
    */
   private static final byte[] AUDIO = new byte[24000];

   static {
      for (int i = 0; i < AUDIO.length; i++) {
         // The cast wraps modulo 256 (i = 40 gives 280, stored as 24), so the bytes vary and a
         // shifted or misplaced audio copy fails the byte comparison.
         AUDIO[i] = (byte) (i * 7);
      }
   }

   // GUID tail shared by the W64 wave, fmt, bext and data chunk GUIDs.
   private static final byte[] W64_TAIL = {(byte) 0xF3, (byte) 0xAC, (byte) 0xD3, 0x11, (byte) 0x8C, (byte) 0xD1, 0x00, (byte) 0xC0, 0x4F, (byte) 0x8E, (byte) 0xDB, (byte) 0x8A};

   //<editor-fold defaultstate="collapsed" desc="Test file builders">
   private static ByteBuffer buffer(int intSize) {
      // RIFF, RF64 and W64 fields are little-endian, and allocate zero-fills, so any byte skipped
      // by position() or left as padding is 0.
      return ByteBuffer.allocate(intSize).order(ByteOrder.LITTLE_ENDIAN);
   }

   private static byte[] concat(byte[]... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (byte[] part : parts) {
         out.writeBytes(part);
      }
      return out.toByteArray();
   }

   /** A RIFF chunk with its pad byte; a size of -1 is written as 0xFFFFFFFF. */
   private static byte[] chunk(String strID, byte[] body, int intSizeField) {
      // The buffer adds one pad byte for an odd body, while the size field keeps the unpadded
      // length; "abc" gives 8 + 3 + 1 = 12 bytes with size field 3.
      ByteBuffer b = buffer(8 + body.length + body.length % 2);
      // The ID must be four ASCII characters, or the header would no longer be 8 bytes and the
      // buffer would overflow.
      b.put(strID.getBytes()).putInt(intSizeField).put(body);
      return b.array();
   }

   /**
    * The size field is the body length, so the pad byte is never counted.
    */
   private static byte[] chunk(String strID, byte[] body) {
      return chunk(strID, body, body.length);
   }

   private static byte[] fmt() {
      // PCM tag 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2 and 16 bits per
      // sample are the values that assertFormat expects.
      return buffer(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).array();
   }

   private static byte[] bext() {
      // 602 bytes of broadcast-wave fields: title at 0 (256 bytes), author at 256 (32), reference
      // at 288 (32), then date (10 chars) and time (8 chars) from 320, followed by the 64-bit time
      // code at 338; everything else stays zero.
      ByteBuffer b = buffer(602);
      b.put("My Title".getBytes());
      b.position(256);
      b.put("Author".getBytes());
      b.position(288);
      b.put("REF123".getBytes());
      b.position(320);
      b.put("2024-05-0612:34:56".getBytes()).putLong(123456L);
      return b.array();
   }

   private static byte[] wav(byte[]... chunks) {
      byte[] body = concat(chunks);
      // The RIFF size is the body plus the 4 bytes of "WAVE", which equals the file length minus
      // 8.
      return concat(buffer(12).put("RIFF".getBytes()).putInt(body.length + 4).put("WAVE".getBytes()).array(), body);
   }

   /** An RF64 file whose data chunk size is only in ds64. */
   private static byte[] rf64(long lDs64DataSize, byte[]... chunks) {
      byte[] body = concat(chunks);
      // The data size field is 0xFFFFFFFF, so the reader has to take the data size from ds64.
      byte[] data = chunk("data", AUDIO, -1);
      // ds64 holds the RIFF size (the 12-byte header plus the 36-byte ds64 chunk plus the body and
      // data, minus 8), the data size from the argument, 12000 samples and an empty table count.
      ByteBuffer ds64 = buffer(28).putLong(12 + 36 + body.length + data.length - 8).putLong(lDs64DataSize).putLong(12000).putInt(0);
      // The RF64 header also carries -1 as its size, so ds64 is the only source for both sizes.
      return concat(buffer(12).put("RF64".getBytes()).putInt(-1).put("WAVE".getBytes()).array(), chunk("ds64", ds64.array()), body, data);
   }

   private static byte[] w64Chunk(String strID, byte[] body) {
      // A W64 header is a 16-byte GUID plus an 8-byte size, and the body is padded to a multiple
      // of 8; the 602-byte bext gives 24 + 602 + 6 = 632 bytes.
      ByteBuffer b = buffer(24 + body.length + (8 - body.length % 8) % 8);
      // The GUID is the four ID bytes followed by the shared tail, and the size field counts the
      // header and body but not the padding.
      b.put(strID.getBytes()).put(W64_TAIL).putLong(24 + body.length).put(body);
      return b.array();
   }

   private static byte[] w64(byte[]... chunks) {
      byte[] body = concat(chunks);
      ByteBuffer b = buffer(40);
      // The outer riff GUID has its own 12-byte tail and does not share W64_TAIL.
      b.put("riff".getBytes()).put(new byte[]{0x2E, (byte) 0x91, (byte) 0xCF, 0x11, (byte) 0xA5, (byte) 0xD6, 0x28, (byte) 0xDB, 0x04, (byte) 0xC1, 0, 0});
      // Unlike RIFF, the W64 size counts the whole file, including its own 40-byte header.
      b.putLong(40 + body.length).put("wave".getBytes()).put(W64_TAIL);
      return concat(b.array(), body);
   }

   /**
    * Writing again under the same name overwrites the file, so builders such as bextWav can be
    * called more than once in a test.
    */
   private File file(String strName, byte[] bytes) throws Exception {
      File f = new File(folder.getRoot(), strName);
      Files.write(f.toPath(), bytes);
      return f;
   }

   /**
    * Every builder puts the data chunk last, which assertAudioAtEnd relies on.
    */
   private File bextWav() throws Exception {
      return file("bext.wav", wav(chunk("fmt ", fmt()), chunk("bext", bext()), chunk("data", AUDIO)));
   }

   private File plainWav() throws Exception {
      return file("plain.wav", wav(chunk("fmt ", fmt()), chunk("data", AUDIO)));
   }

   private File bextRf64() throws Exception {
      // The ds64 data size equals the audio length, so this RF64 file is well formed.
      return file("bext.rf6", rf64(AUDIO.length, chunk("fmt ", fmt()), chunk("bext", bext())));
   }

   private File bextW64() throws Exception {
      return file("bext.w64", w64(w64Chunk("fmt ", fmt()), w64Chunk("bext", bext()), w64Chunk("data", AUDIO)));
   }

   private File plainW64() throws Exception {
      return file("plain.w64", w64(w64Chunk("fmt ", fmt()), w64Chunk("data", AUDIO)));
   }

   /**
    * Returns the readFile result instead of asserting it, so that rejection tests can check for
    * false; only setSrcFile must succeed. Every read that is not multipart passes the range 0, 0.
    */
   private static boolean readFile(MiriLin m, File f) {
      assertTrue(m.setSrcFile(f));
      return m.readFile(0, 0);
   }

   private static MiriLin read(File f) {
      MiriLin m = new MiriLin();
      assertTrue("readFile " + f, readFile(m, f));
      return m;
   }

   /**
    * The expected values follow from fmt() and AUDIO: 24000 / 2 = 12000 samples, and 12000 / 8000
    * = 1.5 s. The indicated size must match the real file length.
    */
   private static void assertFormat(MiriLin m, String strType, File f) {
      assertEquals(strType, m.getFileType());
      assertEquals(8000, m.getSampleRate());
      assertEquals(1, m.getNoOfChannels());
      assertEquals(16, m.getBitsPerSample());
      assertEquals(16000, m.getByteRate());
      assertEquals(12000.0, m.getNoOfSamples(), 0);
      assertEquals(1.5, m.getDuration(), 0);
      assertEquals(f.length(), m.getIndicatedFileSize());
   }

   /** The written files end with the data chunk, and 24000 needs no padding. */
   private static void assertAudioAtEnd(File f) throws Exception {
      byte[] bytes = Files.readAllBytes(f.toPath());
      // Only the last 24000 bytes are compared, so this holds for every container, since all of
      // them end with the data.
      assertArrayEquals(AUDIO, Arrays.copyOfRange(bytes, bytes.length - AUDIO.length, bytes.length));
   }
   //</editor-fold>

   @Test
   public void mainWithSourceOnlyPrintsDetails() throws Exception {
      File src = bextWav();
      ByteArrayOutputStream captured = new ByteArrayOutputStream();
      PrintStream original = System.out;
      // Autoflush ensures everything main prints reaches the buffer, and the finally block
      // restores System.out even if main throws.
      System.setOut(new PrintStream(captured, true));
      try {
         MiriLin.main(new String[]{src.getPath()});
      } finally {
         System.setOut(original);
      }
      String strOut = captured.toString();
      assertTrue(strOut, strOut.contains("Found WAV file"));
      assertTrue(strOut, strOut.contains("Sample rate 8000 with 1 channels, duration is 1.5 seconds."));
   }

   @Test
   public void mainWithDestinationWritesW64AndLeavesExistingDestinationAlone() throws Exception {
      File src = bextWav();
      File dest = new File(folder.getRoot(), "out.w64");
      // With a destination argument, main writes W64 output without a bext chunk, as the asserts
      // that follow show.
      MiriLin.main(new String[]{src.getPath(), dest.getPath()});
      MiriLin m = read(dest);
      assertFormat(m, "W64", dest);
      assertFalse(m.hasBextChunk());
      assertAudioAtEnd(dest);

      byte[] written = Files.readAllBytes(dest.toPath());
      // Constructing with an existing destination gives error code 3, and the byte comparison
      // proves the file was not touched.
      MiriLin again = new MiriLin(src, dest);
      assertEquals(3, again.getErrorCode());
      assertArrayEquals(written, Files.readAllBytes(dest.toPath()));

      // A source that is no wave file is not written.
      File text = file("text.wav", "This is a text file and no wave file at all.".getBytes());
      File textDest = new File(folder.getRoot(), "text.w64");
      // A text source gives error code 2 and leaves neither the destination nor a text.tmp file
      // behind.
      assertEquals(2, new MiriLin(text, textDest).getErrorCode());
      assertFalse(textDest.exists());
      assertFalse(new File(folder.getRoot(), "text.tmp").exists());
   }

   @Test
   public void readsFormatOfWavRf64AndW64() throws Exception {
      File wav = plainWav(), rf64 = bextRf64(), w64 = plainW64();
      assertFormat(read(wav), "WAV", wav);
      assertFormat(read(rf64), "RF64", rf64);
      assertFormat(read(w64), "W64", w64);
   }

   @Test
   public void readsBextFieldsAndDefaultsWithoutBext() throws Exception {
      // The formatter uses the default time zone, and so must the library's parse, or the two Date
      // values would differ.
      Date expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 12:34:56");
      for (File f : new File[]{bextWav(), bextW64()}) {
         MiriLin m = read(f);
         assertEquals("My Title", m.getBextTitle());
         assertEquals("Author", m.getBextAuthor());
         assertEquals("REF123", m.getBextOriginatorRef());
         assertEquals(expected, m.getBextRecordDate());
         assertEquals(123456L, m.getBextTimeCodeOffset());
      }
      MiriLin m = read(plainWav());
      assertFalse(m.hasBextChunk());
      assertEquals("", m.getBextTitle());
      assertEquals("", m.getBextAuthor());
      assertEquals("", m.getBextOriginatorRef());
      // Without bext, the record date is the epoch rather than null.
      assertEquals(0L, m.getBextRecordDate().getTime());
      assertEquals(0L, m.getBextTimeCodeOffset());
   }

   @Test
   public void editedBextIsWrittenAndCreatedWhereMissing() throws Exception {
      // plainWav and plainW64 have no bext, so the write must create one; only bextWav keeps its
      // untouched author field.
      for (File src : new File[]{bextWav(), plainWav(), plainW64()}) {
         MiriLin m = read(src);
         assertTrue(m.setBextTitle("New title"));
         assertTrue(m.setBextOriginatorRef("ORIG9"));
         assertTrue(m.setBextTimeCodeOffset(987654321L));
         File dest = new File(folder.getRoot(), "edited-" + src.getName());
         m.writeFile(dest);
         MiriLin back = read(dest);
         assertEquals(m.getFileType(), back.getFileType());
         assertEquals("New title", back.getBextTitle());
         assertEquals("ORIG9", back.getBextOriginatorRef());
         assertEquals(987654321L, back.getBextTimeCodeOffset());
         assertEquals(src.getName().startsWith("bext") ? "Author" : "", back.getBextAuthor());
         assertFormat(back, m.getFileType(), dest);
      }
   }

   @Test
   public void writeFileCopiesEachFormatInItsOwnFormat() throws Exception {
      // Each source is written in its own format and must keep its bext title and audio.
      for (File src : new File[]{bextWav(), bextRf64(), bextW64()}) {
         MiriLin m = read(src);
         File dest = new File(folder.getRoot(), "copy-" + src.getName());
         m.writeFile(dest);
         MiriLin back = read(dest);
         assertFormat(back, m.getFileType(), dest);
         assertEquals("My Title", back.getBextTitle());
         assertAudioAtEnd(dest);
      }

      // One object reads a second file and writes it without the first file's chunks.
      MiriLin m = read(bextWav());
      File w64 = plainW64();
      // The second readFile must replace the state of the first read, so the copy is
      // byte-identical to the plain W64 file and has no bext.
      assertTrue(readFile(m, w64));
      File dest = new File(folder.getRoot(), "second.w64");
      m.writeFile(dest);
      assertFalse(m.hasBextChunk());
      assertArrayEquals(Files.readAllBytes(w64.toPath()), Files.readAllBytes(dest.toPath()));
   }

   @Test
   public void convertsWavAndW64ToRf64() throws Exception {
      for (File src : new File[]{bextWav(), bextW64()}) {
         File dest = new File(folder.getRoot(), "rf64-" + src.getName());
         MiriLin m = read(src);
         m.writeFile(dest, "RF64");
         // Offsets: the 12-byte RF64 header, then the ds64 ID at 12 and its body at 20, with the
         // RIFF size at 20 and the data size at 28.
         ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(dest.toPath())).order(ByteOrder.LITTLE_ENDIAN);
         assertEquals("RF64", new String(b.array(), 0, 4));
         assertEquals(-1, b.getInt(4));
         assertEquals("ds64", new String(b.array(), 12, 4));
         assertEquals(dest.length() - 8, b.getLong(20));
         assertEquals(AUDIO.length, b.getLong(28));
         MiriLin back = read(dest);
         assertFormat(back, "RF64", dest);
         assertEquals("My Title", back.getBextTitle());
         assertEquals(123456L, back.getBextTimeCodeOffset());
         assertAudioAtEnd(dest);

         // A later write in the source's own format carries no ds64 chunk.
         File copy = new File(folder.getRoot(), "after-rf64-" + src.getName());
         // RF64 applies only to that call; writing again without a format falls back to the
         // source's type.
         m.writeFile(copy);
         assertFormat(read(copy), m.getFileType(), copy);
      }
   }

   @Test
   public void convertsWavAndRf64ToW64() throws Exception {
      for (File src : new File[]{bextWav(), bextRf64()}) {
         File dest = new File(folder.getRoot(), "w64-" + src.getName());
         // Both sources carry bext, so the title and reference must survive conversion to W64.
         read(src).writeFile(dest, "W64");
         MiriLin back = read(dest);
         assertFormat(back, "W64", dest);
         assertEquals("My Title", back.getBextTitle());
         assertEquals("REF123", back.getBextOriginatorRef());
         assertAudioAtEnd(dest);
      }
   }

   @Test
   public void skipBextChunkOnWriteLeavesBextOut() throws Exception {
      MiriLin m = read(bextWav());
      // The flag drops bext from the output while format and audio stay intact.
      m.setSkipBextChunkOnWrite(true);
      File dest = new File(folder.getRoot(), "nobext.wav");
      m.writeFile(dest);
      MiriLin back = read(dest);
      assertFalse(back.hasBextChunk());
      assertFormat(back, "WAV", dest);
      assertAudioAtEnd(dest);
   }

   @Test
   public void multipartReadsEmbeddedWaveAndWritesItAlone() throws Exception {
      byte[] wav = Files.readAllBytes(bextWav().toPath());
      // The wave sits between 1000 bytes of 0xAA and 500 bytes of 0xBB, and readFile gets its
      // start and end offsets inside the container.
      byte[] before = new byte[1000], after = new byte[500];
      Arrays.fill(before, (byte) 0xAA);
      Arrays.fill(after, (byte) 0xBB);
      File container = file("container.bin", concat(before, wav, after));
      MiriLin m = new MiriLin();
      m.setSrcFile(container);
      m.setMultipart(true);
      assertTrue(m.readFile(1000, 1000 + wav.length));
      assertEquals("WAV", m.getFileType());
      // In multipart mode the indicated size is the embedded wave's length, not the container's.
      assertEquals(wav.length, m.getIndicatedFileSize());
      assertEquals("My Title", m.getBextTitle());
      File dest = new File(folder.getRoot(), "part.wav");
      m.writeFile(dest);
      assertFormat(read(dest), "WAV", dest);
      assertAudioAtEnd(dest);
   }

   @Test
   public void m4aBoxesAreScanned() throws Exception {
      // 24-byte ftyp (size, type, brand, minor version 0, compatible brands), a 1008-byte mdat of
      // zeros, and a moov box with a 16-byte header and 300 zero bytes: 1348 in total.
      ByteBuffer b = ByteBuffer.allocate(24 + 1008 + 316);
      b.putInt(24).put("ftypM4A ".getBytes()).putInt(0).put("M4A isom".getBytes());
      b.putInt(1008).put("mdat".getBytes()).position(24 + 1008);
      // A size of 1 means the real size follows as 64 bits.
      b.putInt(1).put("moov".getBytes()).putLong(316);
      File f = file("sound.m4a", b.array());
      MiriLin m = read(f);
      assertEquals("M4A", m.getFileType());
      assertEquals(24 + 1008 + 316, m.getIndicatedFileSize());
      // M4A files also accept a bext title through the setter.
      assertTrue(m.setBextTitle("Title"));
      assertEquals("Title", m.getBextTitle());

      // A box size of 0 runs to the end of the file.
      b.putInt(24 + 1008, 0);
      assertEquals(24 + 1008 + 316, read(file("zero.m4a", b.array())).getIndicatedFileSize());
   }

   @Test
   public void observerIsNotifiedAndWriteCounterMatchesFile() throws Exception {
      MiriLin m = read(bextWav());
      // An array holds the count because the lambda can only capture effectively final variables.
      int[] intNotes = {0};
      m.addObserver((o, arg) -> intNotes[0]++);
      File dest = new File(folder.getRoot(), "observed.wav");
      m.writeFile(dest);
      assertTrue(intNotes[0] > 0);
      // The write counter must equal the bytes actually on disk.
      assertEquals(dest.length(), m.getLByteWriteCounter());
   }

   @Test
   public void chunkSizeRules() throws Exception {
      // A data chunk whose size field is 0 runs to the end of the scan.
      File zero = file("zero.wav", wav(chunk("fmt ", fmt()), chunk("data", AUDIO, 0)));
      // With size 0, the data runs to the end of the file, which here is exactly the 24000 audio
      // bytes.
      assertFormat(read(zero), "WAV", zero);

      // An odd-sized chunk keeps its pad byte on read and on write.
      File odd = file("odd.wav", wav(chunk("fmt ", fmt()), chunk("junk", "abc".getBytes()), chunk("data", AUDIO)));
      MiriLin m = read(odd);
      assertFormat(m, "WAV", odd);
      File dest = new File(folder.getRoot(), "oddcopy.wav");
      m.writeFile(dest);
      assertArrayEquals(Files.readAllBytes(odd.toPath()), Files.readAllBytes(dest.toPath()));

      // A bext chunk over 8192 bytes is not loaded, and is copied from the file as it is.
      byte[] bigBext = Arrays.copyOf(bext(), 9000);
      File bigWav = file("bigbext.wav", wav(chunk("bext", bigBext), chunk("fmt ", fmt()), chunk("data", AUDIO)));
      File bigW64 = file("bigbext.w64", w64(w64Chunk("bext", bigBext), w64Chunk("fmt ", fmt()), w64Chunk("data", AUDIO)));
      for (File big : new File[]{bigWav, bigW64}) {
         m = read(big);
         assertFalse(m.hasBextChunk());
         assertEquals("", m.getBextTitle());
         dest = new File(folder.getRoot(), "copy-" + big.getName());
         m.writeFile(dest);
         assertArrayEquals(Files.readAllBytes(big.toPath()), Files.readAllBytes(dest.toPath()));
      }
   }

   @Test
   public void writeOfATruncatedSourceFailsWithErrorcode3() throws Exception {
      // Each source and output format goes through its own copy loop; null writes the source's own.
      File[] sources = {bextWav(), bextWav(), bextWav(), bextRf64(), bextW64()};
      String[] strFormats = {null, "RF64", "W64", null, null};
      for (int i = 0; i < sources.length; i++) {
         byte[] bytes = Files.readAllBytes(sources[i].toPath());
         MiriLin m = read(file("cut-" + sources[i].getName(), Arrays.copyOf(bytes, bytes.length - AUDIO.length / 2)));
         File dest = new File(folder.getRoot(), "cut" + i + ".out");
         if (strFormats[i] == null) {
            m.writeFile(dest);
         } else {
            m.writeFile(dest, strFormats[i]);
         }
         // Each truncated copy must fail with code 3 and leave no output file.
         assertEquals(3, m.getErrorCode());
         assertFalse(dest.exists());
      }
   }

   @Test
   public void readFileRejectsBadChunkSizesAndOtherFiles() throws Exception {
      // The ds64 data size of -4 makes the data chunk 4 bytes, under its own header.
      assertFalse(readFile(new MiriLin(), file("small.rf6", rf64(-4, chunk("fmt ", fmt())))));
      // A W64 chunk smaller than its 24 byte header.
      byte[] w64 = w64(w64Chunk("fmt ", fmt()), w64Chunk("data", AUDIO));
      // Offset 40 + 16 is the size field of the first chunk (fmt), and 16 is less than its 24-byte
      // header.
      ByteBuffer.wrap(w64).order(ByteOrder.LITTLE_ENDIAN).putLong(40 + 16, 16);
      assertFalse(readFile(new MiriLin(), file("small.w64", w64)));
      assertFalse(readFile(new MiriLin(), file("text.wav", "This is a text file and no wave file at all.".getBytes())));
      MiriLin m = new MiriLin();
      // setSrcFile rejects a file that does not exist, and readFile then fails without a source.
      assertFalse(m.setSrcFile(new File(folder.getRoot(), "missing.wav")));
      assertFalse(m.readFile(0, 0));
   }
}

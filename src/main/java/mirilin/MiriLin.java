package mirilin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Random;

/**
 * The MiriLin class opens, reads, writes and converts various wav file
 * formats, including RF64, W64, and the original RIFF based WAV format.
 *
 * The class reads and extracts the individual chunks from the file header,
 * works out the indicated and calculated file sizes, and gives access to the
 * fmt chunk and the BWF bext chunk fields. The bext, fmt and ds64 chunks are
 * held in memory, all other chunks are copied from file to file using
 * FileChannel.transferTo.
 *
 * Usage of this class would typically follow :
 *
 * 1. Create a MiriLin object
 *
 * - Only specify a source file and the constructor will load all the various
 * header details into object attributes on a separate thread and wait for it.
 *
 * - Specify both a source and a destination file and the constructor will read
 * the source file and write it to the destination file as a W64 file.
 *
 * - Or create an empty object, set the source file with setSrcFile and call
 * readFile.
 *
 * 2. Once all the necessary updates have been performed, write the destination
 * file. By default the file is written using the same format as the source
 * file.
 */
public class MiriLin extends Observable implements Runnable {
   //<editor-fold defaultstate="collapsed" desc="Private Attributes">
   /*
    *     This random number is used within thread sleeps to stagger thread
    *     performance in order to prevent synchronised disk writes between
    *     threads. It is also the lock for the chunk copy loops.
    */
   public static Random randomNumber = new Random();
   /*
    *     Debug constant can turn on or off println statements to the log.
    */
   private boolean bDebug = true;
   /*
    *     objectCount attribute tracks the number of current MiriLin
    *     objects that are alive. This can be retrieved using the getObjectCount
    *     method to allow users of the class to keep track of which objects they
    *     are actively using too.
    */
   private static int objectCount = 0;
   /*
    *     The source and destination files.
    */
   private File srcFile, destFile;
   /*
    *     The temporary source name is used to check that the source file can be
    *     renamed (is not locked). The destination file is first written under
    *     the temporary destination name and then renamed.
    */
   private String tempDestName, tempSourceName;
   /*
    *     Files for the temporary names above.
    */
   private File tempDestFile, tempSourceFile;
   /**
    * Status of processing, integer.
    */
   private int status = 0; // Values are defined below.
   //		1		Setting up source and destination files, threading and initiating processing.
   //		2		***Unused***
   //		3		Writing destination file.
   //		4		Completed processing.
   //		5		An error was encountered during or after processing, processing output may be incorrect or incomplete.
   //
   /**
    * File header lengths and chunk sizes can mis-match with the actual file
    * length. When all chunk sizes are added to the main file length
    * identifier, they may tally up a different length again. Hence there are
    * different indicators for file size - total file size (which is what the
    * operating system indicates the file size is), the indicated file size
    * (which is what is specified in the header) and the calculated file size
    * (which is the sum of the chunk sizes).
    */
   private long lCalculatedFileSize, lIndicatedFileSize, lTotalFileSize, lDataChunkSize, lFactSampleCount;
   /**
    * Source file.
    */
   private FileInputStream inFile = null;
   /**
    * Destination file.
    */
   private FileOutputStream outFile = null;
   /**
    * InputStream File Channel needed for the WAVProcessClass
    */
   private FileChannel inChannel;
   /**
    * OutputStream File Channel needed for the WAVProcessClass
    */
   private FileChannel outChannel;
   /**
    * Thread object that runs the WAVProcess asynchronously.
    */
   private Thread ourThread;
   /**
    * Unix time based indicator for the last time processing occured.
    */
   private long lastActivity;
   /**
    * The sourceBytes ByteBuffer is a read buffer. This ByteBuffer is loaded by
    * the readFile method whenever existing chunks of data are processed.
    */
   private ByteBuffer sourceBytes;
   /**
    * Specifies whether file handling is one-time or uses multiple start-stop.
    * Default is one-time to facilitate simpler usage of this class.
    */
   private boolean bMultipart = false;
   /**
    * Specifies if file includes a bext or ds64 chunk.
    */
   private boolean bHasBextChunk = false, bHasDS64Chunk = false;
   /**
    * Pointers to existing standard chunks if they exists.
    */
   private Chunk bextChunk, fmtChunk, ds64Chunk;
   /**
    * Stores start position of multipart readFile calls, ie where metadata
    * headers start.
    */
   private long lSourceFileStart = 0;
   /**
    * Stores end position of multipart readFile calls, ie where metadata
    * headers end.
    */
   private long lSourceFileEnd = 0;
   /**
    * Temporary chunk ID and size storage for use within chunk processing
    * methods.
    */
   private String tempckID;
   private long tempckSIZE;
   /**
    * Standard chunk related attributes.
    */
   private Iterator<Chunk> chunkIterator;

   private long dataChunkOffset;
   /**
    * String describing file type.
    */
   private String strFileType = "";
   //
   //	Variables related to writing and updating the file.
   /**
    * Statistic on bytes written.
    */
   private long lByteWriteCounter = 0;
   /**
    * When true, the bext chunk is left out of the written file.
    */
   private boolean bSkipBextChunkOnWrite = false;
   /**
    * Is this object used in read only mode
    */
   private boolean bReadOnly = false;
   /**
    * ArrayList stores all chunks found in the file, sorted by priority and
    * order.
    */
   public ArrayList<Chunk> allChunks = new ArrayList<>(5);
   /**
    * Integer related to any error encountered while executing this code.
    * 2 - source file missing or unreadable, 3 - output file problem,
    * 4 - source file can not be renamed.
    */
   private int errorcode = 0;
   /**
    * Hashmap stores chunk sizes by ckID, for chunks whose size is kept in the
    * ds64 chunk of an RF64 file. Refer to the Chunk_DS64 class within this
    * object for more information.
    */
   protected HashMap<String, Long> hashChunkSizes = new HashMap<>();
   //</editor-fold>

   /**
    * Creates an empty processor, the source file is set later with
    * setSrcFile.
    */
   public MiriLin() {
   }

   //<editor-fold defaultstate="collapsed" desc="Main methods">
   /**
    * Main entry method for the class. The first parameter is the source file,
    * and must exist, while the second is the optional output file.
    * <p/>
    * With only a source file the file is read. With an output file as well the
    * source file is written to the output file as a W64 file.
    *
    * @param args
    */
   public static void main(String[] args) {
      if (args.length > 0 && args[0].length() > 0) {
         String strSourceFile = args[0];
         if (!new File(strSourceFile).exists()) {
            System.out.println("Source file not found...");
            System.exit(0);
         }
         if (args.length > 1 && args[1].length() > 0) {
            String strDestFile = args[1];
            System.out.println("Loading source file " + strSourceFile + " and writing to " + strDestFile);
            new MiriLin(new File(strSourceFile), new File(strDestFile));
         } else {
            System.out.println("Loading file " + strSourceFile);
            new MiriLin(new File(strSourceFile));
         }
      } else {
         System.out.println("No source file specified.");
      }
   }

   /**
    * Main constructor for the bReadOnly = true version. This constructor will
    * call the default "Thread.sleep(1500)" until the asynchronous thread
    * finishes up. This constructor runs asynchronous (multithreaded) by default.
    * <p>
    * @param setSrcFile
    */
   public MiriLin(File setSrcFile) {
      objectCount++;
      bReadOnly = true;
      srcFile = setSrcFile;

      // Check to see if the source file exists;
      if (!srcFile.exists() || !srcFile.canRead()) {
         errorcode = 2;
         System.out.println(" MiriLin errorcode " + errorcode);
         return;
      }
      System.out.println("File found " + srcFile);
      // The name is assumed to end in a 3 character extension. For example, "take.wav" becomes
      // "take.tmp".
      tempSourceName = srcFile.getName().substring(0, srcFile.getName().length() - 3) + "tmp";
      tempSourceFile = new File(srcFile.getParent(), tempSourceName);
      if (tempSourceFile.exists()) {
         tempSourceFile.delete();
      }
      // The file is renamed away and back as a lock test. If the rename fails, some other process
      // still holds the file open, and the object stops with errorcode 4.
      if (srcFile.renameTo(tempSourceFile)) {
         tempSourceFile.renameTo(srcFile);
      } else {
         errorcode = 4;
         System.out.println(" MiriLin errorcode " + errorcode);
         return;
      }
      // Start the processing thread;
      ourThread = new Thread(this, "WAV_processor");
      // As a daemon, the thread does not keep the JVM alive after main returns.
      ourThread.setDaemon(true);
      ourThread.start();
      lastActivity = System.currentTimeMillis() / 1000;
      // Now control the thread that was started.
      while (ourThread.isAlive()) {
         try {
            //Sleep for 1.5 seconds while thread is busy.
            Thread.sleep(1500);
         } catch (InterruptedException e) {
            System.out.println("Sleep interrupted.");
         }
      }
   }

   /**
    * Main constructor for the bReadOnly = false version. This constructor runs
    * asynchronous (multithreaded) by default.
    * <p>
    * @param setSrcFile The file to be read.
    * @param setDestFile The file to be written to after reading.
    */
   public MiriLin(File setSrcFile, File setDestFile) {
      System.out.println("Reading and writing file.");
      objectCount++;
      srcFile = setSrcFile;

      // Check to see if the source file exists;
      if (!srcFile.exists() || !srcFile.canRead()) {
         errorcode = 2;
         System.out.println(" MiriLin errorcode " + errorcode);
         return;
      }

      // Check to see if the destination file already exists, else create it;
      destFile = setDestFile;
      // An existing destination is never overwritten. The file is written under a .tmp name and
      // renamed at the end.
      if (destFile.exists()) {
         errorcode = 3;
         System.out.println(" MiriLin errorcode " + errorcode);
         return;
      } else {
         tempSourceName = srcFile.getName().substring(0, srcFile.getName().length() - 3) + "tmp";
         tempSourceFile = new File(srcFile.getParent(), tempSourceName);
         if (tempSourceFile.exists()) {
            tempSourceFile.delete();
         }
         if (srcFile.renameTo(tempSourceFile)) {
            tempSourceFile.renameTo(srcFile);
         } else {
            errorcode = 4;
            System.out.println(" MiriLin errorcode " + errorcode);
            return;
         }

         tempDestName = destFile.getName().substring(0, destFile.getName().length() - 3) + "tmp";
         tempDestFile = new File(destFile.getParent(), tempDestName);
         lTotalFileSize = srcFile.length();
         try {
            outFile = new FileOutputStream(tempDestFile);
         } catch (FileNotFoundException e) {
            errorcode = 3;
            System.out.println("Error, can not open output file");
            e.printStackTrace();
            return;
         }
         outChannel = outFile.getChannel();
         // Start the processing thread;
         ourThread = new Thread(this, "WAV_processor");
         ourThread.setDaemon(true);
         ourThread.start();

         status = 1;
         lastActivity = System.currentTimeMillis() / 1000;
         // Now control the thread that was started.
         while (ourThread.isAlive()) {
            try {
               //Sleep for 1.5 seconds while thread is busy.
               Thread.sleep(1500);
            } catch (InterruptedException e) {
               System.out.println("Sleep interrupted.");
            }
         }
      }

   }

   /**
    * This run method implements interface runnable.
    */
   @Override
   public void run() {
      System.out.println("Reading file now.");
      boolean bFileRead = readFile(0, 0);

      try {
         //Sleep for 1.5 seconds before going on.
         Thread.sleep(1500);
      } catch (InterruptedException e) {
         System.out.println("Sleep interrupted.");
      }
      // Only the two-file constructor clears bReadOnly. That path stamps the source file name as
      // the bext title, then writes W64 without the bext chunk. A source that could not be read is
      // not written: its empty temporary file is removed and the errorcode is 2.
      if (!bReadOnly && !bFileRead) {
         errorcode = 2;
         System.out.println(" MiriLin errorcode " + errorcode);
         try {
            outFile.close();
         } catch (IOException e) {
            status = 5;
         }
         tempDestFile.delete();
      } else if (!bReadOnly) {
         status = 3;
         System.out.println("Writing file now.");
         // setBextTitle creates a bext chunk if none exists, which is why the skip flag is set
         // right after.
         setBextTitle(srcFile.getName());
         bSkipBextChunkOnWrite = true;
         convertToW64File();
         System.out.println("Bytes written to new file " + lByteWriteCounter);
      }
      // run() closes the streams it opened in readFile. The write methods close their own streams.
      if (inChannel instanceof FileChannel) {
         try {
            inChannel.close();
         } catch (IOException e) {
            System.out.println("An exception was caused while closing file " + inFile.toString() + " " + e.toString());
         }
      }
      try {
         inFile.close();
      } catch (IOException e) {
         status = 5;

      }
      // Status ends at 4 even after a close failure has set it to 5.
      status = 4;
   }
   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Reading methods">
   /**
    * Reads the file header and identifies the file type and its chunks.
    *
    * @param setSourceFileStart
    * @param setSourceFileEnd
    * @return
    */
   public boolean readFile(long setSourceFileStart, long setSourceFileEnd) {

      // Each read starts afresh, so that one object can read several files in turn.
      allChunks.clear();
      hashChunkSizes.clear();
      bHasBextChunk = false;
      bHasDS64Chunk = false;
      bextChunk = null;
      fmtChunk = null;
      ds64Chunk = null;
      lDataChunkSize = 0;
      errorcode = 0;

      // Buffer for the start of the file.
      sourceBytes = ByteBuffer.allocate(8192);

      if (bMultipart) {
         lSourceFileStart = setSourceFileStart;
         lSourceFileEnd = setSourceFileEnd;
      } else {
         lSourceFileStart = 0;
         lSourceFileEnd = 0;
      }

      // Determine the size of this file.
      try {
         lTotalFileSize = srcFile.length();
         // The stream of an earlier read is closed before the file is opened again.
         if (inFile != null) {
            inFile.close();
         }
         inFile = new FileInputStream(srcFile);
         inChannel = inFile.getChannel();
         //Initialise extraction of bytes from source file
         inChannel.position(lSourceFileStart);
         // Only the first 8192 bytes are read here. They hold the file header, and for W64 the
         // identifier at offset 24.
         inChannel.read(sourceBytes);
      } catch (IOException e) {
         System.out.println("An exception was caused while reading file " + srcFile + " " + e.toString());
         return false;
      }

      sourceBytes.order(ByteOrder.LITTLE_ENDIAN);
      sourceBytes.flip();
      StringBuffer strFileID, strFormatID, strW64FormatID;

      if (bDebug) {
         System.out.println("" + sourceBytes.remaining() + " bytes remaining.");
      }
      try {

         strFileID = new StringBuffer(4);
         for (int i = 0; i < 4; i++) {
            strFileID.append((char) sourceBytes.get());
         }
         strFormatID = new StringBuffer(4);
         // RIFF and RF64 keep "WAVE" at offset 8. W64 puts its wave GUID at 24, whose first 4
         // bytes are compared as text below.
         sourceBytes.position(8);
         for (int i = 0; i < 4; i++) {
            strFormatID.append((char) sourceBytes.get());
         }
         strW64FormatID = new StringBuffer(4);
         sourceBytes.position(24);
         for (int i = 0; i < 4; i++) {
            strW64FormatID.append((char) sourceBytes.get());
         }
      } catch (BufferUnderflowException e) {
         System.out.println("Unexpectedly reached end of file while reading " + srcFile);
         return false;
      }
      if (bDebug) {
         System.out.println("" + strFileID + " " + strFormatID + " " + strW64FormatID);
      }

      // RIFF/WAVE is tested before the W64 case. Both start with the same 4 bytes and differ only
      // at offset 8.
      if (strFileID.toString().equalsIgnoreCase("RIFF") && strFormatID.toString().equalsIgnoreCase("WAVE")) {
         System.out.println("Found WAV file");
         strFileType = "WAV";
         return readBWAVFile();
      } else if (strFileID.toString().equalsIgnoreCase("RF64") && strFormatID.toString().equalsIgnoreCase("WAVE")) {
         System.out.println("Found RF64 file");
         strFileType = "RF64";
         return readRF64File();
      } else if (strFileID.toString().equalsIgnoreCase("RIFF") && strW64FormatID.toString().equalsIgnoreCase("WAVE")) {
         System.out.println("Found W64 file");
         strFileType = "W64";
         return readW64File();
      } else if (strFormatID.toString().equalsIgnoreCase("M4A ")) {
         System.out.println("Found M4A file");
         strFileType = "M4A";
         return readM4AFile();
      } else {
         return false;
      }
   }

   /**
    * Attempts to identify chunks in an M4A file.
    * <p>
    * @return
    */
   private boolean readM4AFile() {
      String strTempCCCC = "";
      long lTempSize = 0, lCurrentOffset = 0, lTotalChunkSizes = 0;
      if (lSourceFileEnd == 0) {
         lSourceFileEnd = lTotalFileSize;
      }
      // M4A boxes are big endian. Each one has a 4 byte size, a 4 byte type, and an optional
      // 64-bit size that follows when the short size is 1.
      while ((lSourceFileStart + lCurrentOffset + 8) < lSourceFileEnd) {
         try {
            sourceBytes = ByteBuffer.allocate(16);
            inChannel.position(lSourceFileStart + lCurrentOffset);
            inChannel.read(sourceBytes);
            sourceBytes.order(ByteOrder.BIG_ENDIAN);
            sourceBytes.flip();
            int intSignedInt = sourceBytes.getInt();
            // A size of 0xFFFFFFFF is ignored, so the previous box size is reused for this step.
            if (intSignedInt != 0xFFFFFFFF) {
               lTempSize = intSignedInt & 0xFFFFFFFFL;
            }

            StringBuilder strTemp = new StringBuilder(4);
            for (int i = 0; i < 4; i++) {
               strTemp.append((char) sourceBytes.get());
            }
            strTempCCCC = strTemp.toString();
            // A size of 1 signals that the real 64-bit size follows the type field.
            if (lTempSize == 1) {
               lTempSize = sourceBytes.getLong();
            }
            // A size of 0 means the box runs to the end of the file. A first box whose size is
            // 0xFFFFFFFF has no previous size, so it is taken the same way.
            if (lTempSize == 0) {
               lTempSize = lSourceFileEnd - lSourceFileStart - lCurrentOffset;
            }
            System.out.println("Chunk " + strTempCCCC + " " + lTempSize + " " + lCurrentOffset);
            lCurrentOffset += lTempSize;
            lTotalChunkSizes += lTempSize;
         } catch (Exception ex) {
            System.out.println("Exception caused while extracting M4A chunks " + ex);
            return false;
         }
      }
      lCalculatedFileSize = lTotalChunkSizes;
      // M4A has no separate file size field, so the summed box sizes serve as both the indicated
      // and the calculated size.
      lIndicatedFileSize = lTotalChunkSizes; //Set these to the same as we have no other way of knowing.
      System.out.println("Indicated File Size " + lIndicatedFileSize);
      return true;
   }

   /**
    * Reads the general indicated file size for a normal RIFF wave file.
    * <p>
    * @return
    */
   private boolean readBWAVFile() {
      // Read indicated file size.
      sourceBytes.position(4);
      int intSignedInt = sourceBytes.getInt();
      // The RIFF size field is unsigned and excludes the first 8 bytes. Masking and adding 8 gives
      // the whole file length. For example, a field of 36 means a 44 byte file.
      lIndicatedFileSize = intSignedInt & 0xFFFFFFFFL; //Allows file sizes from <4GB.
      lIndicatedFileSize += 8;
      // A size field of 0 leaves 8 here. In that case the caller-supplied range is used when one
      // was given.
      if (lIndicatedFileSize == 8 && lSourceFileEnd > lSourceFileStart) {
         lIndicatedFileSize = lSourceFileEnd - lSourceFileStart;
      }
      // With no explicit end, the scan ends at the header's own size rather than at the operating
      // system's file length.
      if (lSourceFileEnd == 0) {
         lSourceFileEnd = lSourceFileStart + lIndicatedFileSize;
      }

      if (!extractChunks(lSourceFileStart, lSourceFileEnd, allChunks)) {
         return false;
      }
      Collections.sort(allChunks);

      // Now read through array of chunks and add up the sizes of the chunks and the file size indicator.
      lCalculatedFileSize = 12;
      // Declare an Iterator for the ArrayList.
      chunkIterator = allChunks.iterator();
      Chunk tempChunk;
      while (chunkIterator.hasNext()) {
         tempChunk = chunkIterator.next();
         if (bDebug) {
            System.out.println("Chunk " + tempChunk.getckID() + " " + tempChunk.getckSIZE() + " " + tempChunk.getFileOffset() + " " + tempChunk.getOrder() + " " + tempChunk.getPriority());
         }
         lCalculatedFileSize += tempChunk.getckSIZE();
      }
      //Now compare the indicated or calculated file size with the actual file size.
      System.out.println("Total file size is " + lTotalFileSize);
      System.out.println("Indicated file size is " + lIndicatedFileSize);
      System.out.println("Calculated file size is " + lCalculatedFileSize);

      System.out.println("Sample rate " + getSampleRate() + " with " + getNoOfChannels() + " channels, duration is " + getDuration() + " seconds. There are " + getBitsPerSample() + " bits per sample.");
      if (hasBextChunk()) {
         System.out.println("bext title, author and record date are  " + getBextTitle() + " " + getBextAuthor() + " " + getBextRecordDate());
      }

      // The header buffer is released. From here on, chunk data is read through the in-memory
      // chunk objects.
      sourceBytes = null;
      if (errorcode != 0) {
         System.out.println("Error, can not parse input file " + srcFile);
         // Fix the dodgy file name (change extension to .err)
         try {
            inFile.close();

            String newSourceName = srcFile.getName().substring(0, srcFile.getName().length() - 3) + "err";
            srcFile.renameTo(new File(srcFile.getParent(), newSourceName));
         } catch (IOException e) {
            status = 5;
         }
         return false;
      }
      return true;
   }

   /**
    * Reads the general indicated file size for a normal RF64 wave file.
    * <p>
    * @return
    */
   private boolean readRF64File() {

      // The indicated file size is read from the ds64 chunk while the chunks are extracted.
      // Read through chunks and store
      if (!extractChunks(lSourceFileStart, lTotalFileSize, allChunks)) {
         return false;
      }

      Collections.sort(allChunks);

      // Now read through array of chunks and add up the sizes of the chunks and the file size indicator.
      lCalculatedFileSize = 12;
      // Declare an Iterator for the ArrayList.

      chunkIterator = allChunks.iterator();
      Chunk tempChunk;
      while (chunkIterator.hasNext()) {
         tempChunk = chunkIterator.next();
         if (bDebug) {
            System.out.println("Chunk " + tempChunk.getckID() + " " + tempChunk.getckSIZE() + " " + tempChunk.getFileOffset() + " " + tempChunk.getOrder() + " " + tempChunk.getPriority());
         }
         lCalculatedFileSize += tempChunk.getckSIZE();
      }
      //Now compare the indicated or calculated file size with the actual file size.
      System.out.println("Total file size is " + lTotalFileSize);
      System.out.println("Indicated file size is " + lIndicatedFileSize);
      System.out.println("Calculated file size is " + lCalculatedFileSize);

      System.out.println("Sample rate " + getSampleRate() + " with " + getNoOfChannels() + " channels, duration is " + getDuration() + " seconds. There are " + getBitsPerSample() + " bits per sample.");
      if (hasBextChunk()) {
         System.out.println("bext title, author and record date are  " + getBextTitle() + " " + getBextAuthor() + " " + getBextRecordDate());
      }
      return true;
   }

   /**
    * Reads the general indicated file size for a normal W64 wave file.
    * <p>
    * @return
    */
   private boolean readW64File() {

      sourceBytes.position(16);
      // Read indicated file size.
      int intLowBytes = sourceBytes.getInt();
      int intHighBytes = sourceBytes.getInt();
      // The W64 file size is a 64-bit value at offset 16, after the riff GUID. It already counts
      // the whole file.
      lIndicatedFileSize = ((long) intHighBytes << 32) | (intLowBytes & 0xffffffffL);

      if (lIndicatedFileSize == 0 && lSourceFileEnd > lSourceFileStart) {
         lIndicatedFileSize = lSourceFileEnd - lSourceFileStart;
      }
      if (lSourceFileEnd == 0) {
         lSourceFileEnd = lSourceFileStart + lIndicatedFileSize;
      }

      if (!extractW64Chunks(lSourceFileStart, lSourceFileEnd, allChunks)) {
         return false;
      }
      Collections.sort(allChunks);

      // Now read through array of chunks and add up the sizes of the chunks and the file size indicator.
      lCalculatedFileSize = 40;
      // Declare an Iterator for the ArrayList.
      chunkIterator = allChunks.iterator();
      Chunk tempChunk;
      while (chunkIterator.hasNext()) {
         tempChunk = chunkIterator.next();
         if (bDebug) {
            System.out.println("Chunk " + tempChunk.getckID() + " " + tempChunk.getckSIZE() + " " + tempChunk.getFileOffset() + " " + tempChunk.getOrder() + " " + tempChunk.getPriority());
         }
         lCalculatedFileSize += tempChunk.getckSIZE();
         //Units of data must be a multiple of 8
         int intPadding = 8 - (int) (tempChunk.getckSIZE() % 8);
         if (intPadding < 8) {
            lCalculatedFileSize += intPadding;
         }
      }
      //Now compare the indicated or calculated file size with the actual file size.
      System.out.println("Total file size is " + lTotalFileSize);
      System.out.println("Indicated file size is " + lIndicatedFileSize);
      System.out.println("Calculated file size is " + lCalculatedFileSize);

      System.out.println("Sample rate " + getSampleRate() + " with " + getNoOfChannels() + " channels, duration is " + getDuration() + " seconds. There are " + getBitsPerSample() + " bits per sample.");
      if (hasBextChunk()) {
         System.out.println("bext title, author and record date are  " + getBextTitle() + " " + getBextAuthor() + " " + getBextRecordDate());
      }

      sourceBytes = null;
      return true;
   }
   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Writing methods">
   /**
    * Writes the source file to the destination file in the format of the
    * source file. The original file is not overwritten and both files are
    * kept separately.
    * <p/>
    * @param setDestFile
    */
   public void writeFile(File setDestFile) {

      try {
         destFile = setDestFile;
         tempDestName = destFile.getName().substring(0, destFile.getName().length() - 3) + "tmp";
         tempDestFile = new File(destFile.getParent(), tempDestName);
         if (tempDestFile.exists()) {
            tempDestFile.delete();
         }
         outFile = new FileOutputStream(tempDestFile);
         outChannel = outFile.getChannel();
         // The stream left open by readFile is closed before the source is opened again.
         if (inFile != null) {
            inFile.close();
         }
         inFile = new FileInputStream(srcFile);
         inChannel = inFile.getChannel();
         writeFile();
         System.out.println("Bytes written to new file " + lByteWriteCounter);
      } catch (IOException e) {
         System.out.println("Error while writing new file " + destFile.toString());
         // Nothing was written: 2 when the source can no longer be read, else 3.
         errorcode = 3;
         if (!srcFile.canRead()) {
            errorcode = 2;
         }
      }
   }

   /**
    * Writes the source file to the destination file converted to the given
    * output format (W64 or RF64). The original file is not overwritten and
    * both files are kept separately.
    * <p/>
    * @param setDestFile
    * @param strOutputFormat
    */
   public void writeFile(File setDestFile, String strOutputFormat) {

      try {
         destFile = setDestFile;
         tempDestName = destFile.getName().substring(0, destFile.getName().length() - 3) + "tmp";
         tempDestFile = new File(destFile.getParent(), tempDestName);

         if (tempDestFile.exists()) {
            tempDestFile.delete();
         }

         outFile = new FileOutputStream(tempDestFile);
         outChannel = outFile.getChannel();
         // The stream left open by readFile is closed before the source is opened again.
         if (inFile != null) {
            inFile.close();
         }
         inFile = new FileInputStream(srcFile);
         inChannel = inFile.getChannel();
         if (strOutputFormat.equalsIgnoreCase("W64")) {
            convertToW64File();
            System.out.println("Bytes written to new W64 file " + lByteWriteCounter);
         }
         if (strOutputFormat.equalsIgnoreCase("RF64")) {
            convertToRF64File();
            System.out.println("Bytes written to new RF64 file " + lByteWriteCounter);
         }
      } catch (IOException e) {
         System.out.println("Error while writing new file " + destFile.toString());
         // Nothing was written: 2 when the source can no longer be read, else 3.
         errorcode = 3;
         if (!srcFile.canRead()) {
            errorcode = 2;
         }
      }
   }

   /**
    * Writes a file that is not going to be converted.
    * <p>
    * @return
    */
   private boolean writeFile() {
      // Writes in the source format. An unknown type such as M4A writes nothing and still reports
      // true.
      switch (strFileType) {
         case "WAV":
            return (writeWAVFile());
         case "RF64":
            return (writeRF64File());
         case "W64":
            return (writeW64File());
         default:
            return true;
      }
   }

   /**
    * Writes chunks arraylist contents into a WAV file.
    * <p>
    * @return
    */
   private boolean writeWAVFile() {
      boolean bAddBextChunkBackIn = false;

      if (bSkipBextChunkOnWrite) {
         // The bext chunk is taken out only for the duration of the write and is put back
         // afterwards, so the in-memory model keeps it.
         if (allChunks.remove(bextChunk)) {
            System.out.println("bext chunk removed from output.");
            bAddBextChunkBackIn = true;
         }
      }

      // Now read through array of chunks and add up the sizes of the chunks and the file size indicator.
      lCalculatedFileSize = 12;
      // Declare an Iterator for the ArrayList.
      chunkIterator = allChunks.iterator();
      Chunk tempChunk;
      while (chunkIterator.hasNext()) {
         tempChunk = chunkIterator.next();
         lCalculatedFileSize += tempChunk.getckSIZE();
      }

      sourceBytes = ByteBuffer.allocate(12);
      sourceBytes.order(ByteOrder.LITTLE_ENDIAN);
      sourceBytes.position(0);
      sourceBytes.put("RIFF".getBytes());
      // The RIFF size field excludes the first 8 bytes. A 44 byte file, for example, stores 36.
      sourceBytes.putInt((int) (lCalculatedFileSize - 8));
      sourceBytes.put("WAVE".getBytes());
      sourceBytes.flip();

      try {

         // Write the RIFF identifier and size.
         outChannel.write(sourceBytes);
         lByteWriteCounter = 12;

         // Write the remaining chunks, setting up the chunk iterator.
         chunkIterator = allChunks.iterator();
         while (chunkIterator.hasNext()) {
            tempChunk = chunkIterator.next();
            if (bDebug) {
               System.out.println("Writing chunk " + tempChunk.getckID() + " " + tempChunk.getckSIZE() + " " + tempChunk.getFileOffset() + " " + tempChunk.getOrder() + " " + tempChunk.getPriority());
            }

            // Output from memory if the chunk is located in memory
            if (tempChunk instanceof Chunk_BEXT && tempChunk.bInMem) {
               outChannel.write(((Chunk_BEXT) tempChunk).getBytes());
               lByteWriteCounter += tempChunk.getckSIZE();
            } //Outputting from file otherwise
            else {
               long lSourceStart = tempChunk.getFileOffset();
               inChannel.position(lSourceStart);
               long lSourcePointer = lSourceStart;
               long lSourceEnd = lSourceStart + tempChunk.getckSIZE();

               //*****************************************************************//
               // special output handling for data segment.
               //*****************************************************************//
               if (tempChunk.getckID().equalsIgnoreCase("data")) {
                  ByteBuffer byteTempData = ByteBuffer.allocate(8);
                  byteTempData.position(0);
                  byteTempData.order(ByteOrder.LITTLE_ENDIAN);
                  byteTempData.put("data".getBytes());
                  // ckSIZE includes the 8 byte header, so the body length is the size minus 8.
                  byteTempData.putInt((int) tempChunk.getckSIZE() - 8);
                  byteTempData.flip();
                  outChannel.write(byteTempData);
                  lByteWriteCounter += 8;
                  lSourceStart += 8;
                  inChannel.position(lSourceStart);
                  lSourcePointer = lSourceStart;
               } //*****************************************************************//
               // end - special output handling for data segment.
               //*****************************************************************//

               synchronized (randomNumber) {

                  while (lSourcePointer < lSourceEnd) {
                     long lBytesTransferred;
                     // Data is copied in blocks of up to 5,000,000 bytes. transferTo may move
                     // fewer bytes than asked, so the pointer advances by the count it returns.
                     if (lSourceEnd - lSourcePointer < 5000000) {
                        if (bDebug) {
                           System.out.println("Writing chunk " + tempChunk.getckID() + " a total of " + (lSourceEnd - lSourcePointer) + " bytes from source offset " + lSourcePointer);
                        }
                        lByteWriteCounter += (lSourceEnd - lSourcePointer);
                        lBytesTransferred = inChannel.transferTo(lSourcePointer, lSourceEnd - lSourcePointer, outChannel);

                     } //transfer as much as 5 megabytes at a time.
                     else {
                        if (bDebug) {
                           System.out.println("Writing chunk " + tempChunk.getckID() + " a total of " + 5000000 + " bytes from source offset " + lSourcePointer);
                        }
                        lBytesTransferred = inChannel.transferTo(lSourcePointer, 5000000, outChannel);
                        lByteWriteCounter += 5000000;
                     }
                     // transferTo moves nothing once the source has ended, so a chunk that runs past
                     // the end of the file stops the write.
                     if (lBytesTransferred <= 0) {
                        throw new IOException("Source file ends inside chunk " + tempChunk.getckID());
                     }
                     lSourcePointer += lBytesTransferred;

                     try {
                        //Sleep for between 100 and 200 ms.
                        Thread.sleep(randomNumber.nextInt(100) + 100);
                     } catch (InterruptedException e) {
                        System.out.println("Sleep interrupted.");
                     }
                     lastActivity = System.currentTimeMillis() / 1000;
                     setChanged();
                     notifyObservers();
                  }
               }
            }
         }
         outFile.close();
         // The temporary file is renamed only after the stream is closed, so the destination name
         // never points to a partly written file.
         tempDestFile.renameTo(destFile);
         inFile.close();
         sourceBytes = null;
         System.gc();

      } catch (IOException e) {
         System.out.println("Error while writing new file.");
         errorcode = 3;
         e.printStackTrace();
         // A failed write closes its streams too, so that no file is left held open.
         try {
            outFile.close();
            inFile.close();
         } catch (IOException ex) {
            status = 5;
         }
      }

      // The chunk was removed before the write, so it is added back and the list is re-sorted to
      // restore priority order.
      if (bAddBextChunkBackIn) {
         allChunks.add(bextChunk);
         Collections.sort(allChunks);
      }

      return true;
   }

   /**
    * Writes the wav structure currently stored in memory to a RF64 file.
    * <p>
    * @return
    */
   private boolean writeRF64File() {

      boolean bAddBextChunkBackIn = false;

      if (bSkipBextChunkOnWrite) {
         if (allChunks.remove(bextChunk)) {
            System.out.println("bext chunk removed from output.");
            bAddBextChunkBackIn = true;
         }
      }

      // Now read through array of chunks and add up the sizes of the chunks and the file size indicator.
      lCalculatedFileSize = 12;
      // Declare an Iterator for the ArrayList.
      chunkIterator = allChunks.iterator();
      Chunk tempChunk;
      while (chunkIterator.hasNext()) {
         tempChunk = chunkIterator.next();
         lCalculatedFileSize += tempChunk.getckSIZE();
      }

      // The 64-bit RIFF size sits at offset 8 of the ds64 chunk, after "ds64" and its 4 byte size.
      ByteBuffer byteFileSize = ByteBuffer.allocate(8);
      byteFileSize.order(ByteOrder.LITTLE_ENDIAN);
      byteFileSize.putLong(lCalculatedFileSize - 8);
      byteFileSize.flip();
      ((Chunk_DS64) ds64Chunk).setBytes(byteFileSize, 8);

      sourceBytes = ByteBuffer.allocate(12);
      sourceBytes.order(ByteOrder.LITTLE_ENDIAN);
      sourceBytes.position(0);
      sourceBytes.put("RF64".getBytes());
      // In RF64, the 32-bit RIFF size is always 0xFFFFFFFF. The real size is taken from ds64.
      sourceBytes.putInt(-1);
      sourceBytes.put("WAVE".getBytes());
      sourceBytes.flip();

      try {
         // Write the RF64 identifier and size.
         outChannel.write(sourceBytes);
         lByteWriteCounter = 12;

         // Write the remaining chunks, setting up the chunk iterator.
         chunkIterator = allChunks.iterator();
         while (chunkIterator.hasNext()) {
            tempChunk = chunkIterator.next();
            if (bDebug) {
               System.out.println("Writing chunk " + tempChunk.getckID() + " " + tempChunk.getckSIZE() + " " + tempChunk.getFileOffset() + " " + tempChunk.getOrder() + " " + tempChunk.getPriority());
            }

            // Output from memory if the chunk is located in memory
            if (tempChunk instanceof Chunk_DS64 && tempChunk.bInMem) {
               outChannel.write(((Chunk_DS64) tempChunk).getBytes());
               lByteWriteCounter += tempChunk.getckSIZE();

            } else if (tempChunk instanceof Chunk_BEXT && tempChunk.bInMem) {
               outChannel.write(((Chunk_BEXT) tempChunk).getBytes());
               lByteWriteCounter += tempChunk.getckSIZE();
            } //Outputting from file otherwise
            else {
               long lSourceStart = tempChunk.getFileOffset();
               inChannel.position(lSourceStart);
               long lSourcePointer = lSourceStart;
               long lSourceEnd = lSourceStart + tempChunk.getckSIZE();

               //*****************************************************************//
               // special output handling for data segment.
               //*****************************************************************//
               if (tempChunk.getckID().equalsIgnoreCase("data")) {
                  ByteBuffer byteTempData = ByteBuffer.allocate(8);
                  byteTempData.position(0);
                  byteTempData.order(ByteOrder.LITTLE_ENDIAN);
                  byteTempData.put("data".getBytes());
                  // From 4 GB on the 32-bit field holds -1, and readers take the size from ds64.
                  if (tempChunk.getckSIZE() > 4294967294L) {
                     byteTempData.putInt(-1);
                  } else {
                     byteTempData.putInt((int) tempChunk.getckSIZE() - 8);
                  }
                  byteTempData.flip();
                  outChannel.write(byteTempData);
                  lByteWriteCounter += 8;
                  lSourceStart += 8;
                  inChannel.position(lSourceStart);
                  lSourcePointer = lSourceStart;
               } //*****************************************************************//
               // end - special output handling for data segment.
               //*****************************************************************//

               synchronized (randomNumber) {
                  //transfer as much as 5 megabytes at a time.
                  while (lSourcePointer < lSourceEnd) {
                     long lBytesTransferred;
                     if (lSourceEnd - lSourcePointer < 5000000) {
                        if (bDebug) {
                           System.out.println("Writing chunk " + tempChunk.getckID() + " a total of " + (lSourceEnd - lSourcePointer) + " bytes from source offset " + lSourcePointer);
                        }
                        lByteWriteCounter += (lSourceEnd - lSourcePointer);
                        lBytesTransferred = inChannel.transferTo(lSourcePointer, lSourceEnd - lSourcePointer, outChannel);
                     } //transfer as much as 5 megabytes at a time.
                     else {
                        if (bDebug) {
                           System.out.println("Writing chunk " + tempChunk.getckID() + " a total of " + 5000000 + " bytes from source offset " + lSourcePointer);
                        }
                        lBytesTransferred = inChannel.transferTo(lSourcePointer, 5000000, outChannel);
                        lByteWriteCounter += 5000000;
                     }
                     // transferTo moves nothing once the source has ended, so a chunk that runs past
                     // the end of the file stops the write.
                     if (lBytesTransferred <= 0) {
                        throw new IOException("Source file ends inside chunk " + tempChunk.getckID());
                     }
                     lSourcePointer += lBytesTransferred;

                     try {
                        //Sleep for between 100 and 200 ms.
                        Thread.sleep(randomNumber.nextInt(100) + 100);
                     } catch (InterruptedException e) {
                        System.out.println("Sleep interrupted.");
                     }
                     lastActivity = System.currentTimeMillis() / 1000;
                     setChanged();
                     notifyObservers();
                  }
               }
            }
         }
         outFile.close();
         tempDestFile.renameTo(destFile);
         inFile.close();
         sourceBytes = null;
         System.gc();

      } catch (IOException e) {
         System.out.println("Error while writing new file.");
         errorcode = 3;
         e.printStackTrace();
         // A failed write closes its streams too, so that no file is left held open.
         try {
            outFile.close();
            inFile.close();
         } catch (IOException ex) {
            status = 5;
         }
      }

      if (bAddBextChunkBackIn) {
         allChunks.add(bextChunk);
         Collections.sort(allChunks);
      }

      return true;
   }

   /**
    * Writes the wav structure currently stored in memory to a RF64 file,
    * adding a ds64 chunk.
    * <p>
    * @return
    */
   public boolean convertToRF64File() {

      int intChunkSizeDiff = 0;

      // An RF64 source already has a ds64 chunk, so it is written as it stands.
      if (strFileType.equalsIgnoreCase("RF64")) {
         return (writeRF64File());
      }

      // The ds64 constructor reads allChunks and lCalculatedFileSize when it is built, so it sees
      // the sizes from the last read or write, not the sum computed below.
      ds64Chunk = new Chunk_DS64();
      allChunks.add(ds64Chunk);
      Collections.sort(allChunks);

      lCalculatedFileSize = 12;
      boolean bAddBextChunkBackIn = false;

      if (bSkipBextChunkOnWrite) {
         if (allChunks.remove(bextChunk)) {
            System.out.println("bext chunk removed from output.");
            bAddBextChunkBackIn = true;
         }
      }

      /*
       *   If the source file is a W64 file then each chunk header is 16 bytes
       *   longer than the RIFF header it is written with.
       */
      if (strFileType.equalsIgnoreCase("W64")) {
         intChunkSizeDiff = 16;
      }
      // Now read through array of chunks and add up the sizes of the chunks and the file size indicator.
      chunkIterator = allChunks.iterator();
      Chunk tempChunk;
      while (chunkIterator.hasNext()) {
         tempChunk = chunkIterator.next();
         lCalculatedFileSize = lCalculatedFileSize + tempChunk.getckSIZE() - intChunkSizeDiff;
         System.out.println("Calculating new file size, just added chunk " + tempChunk.getckID() + " indicated size was " + tempChunk.getckSIZE() + " after adjustment size is now " + (tempChunk.getckSIZE() - intChunkSizeDiff));
      }
      // The loop also took 16 off the new ds64 chunk, whose size was already RIFF-sized, so those
      // 16 are added back.
      lCalculatedFileSize += intChunkSizeDiff;
      System.out.println("After adding " + intChunkSizeDiff + " for the ds64 chunk total size is now " + lCalculatedFileSize);

      ByteBuffer byteFileSize = ByteBuffer.allocate(8);
      byteFileSize.order(ByteOrder.LITTLE_ENDIAN);
      byteFileSize.putLong(lCalculatedFileSize - 8);
      byteFileSize.flip();
      ((Chunk_DS64) ds64Chunk).setBytes(byteFileSize, 8);

      sourceBytes = ByteBuffer.allocate(12);
      sourceBytes.order(ByteOrder.LITTLE_ENDIAN);
      sourceBytes.position(0);
      sourceBytes.put("RF64".getBytes());
      sourceBytes.putInt(-1);
      sourceBytes.put("WAVE".getBytes());
      sourceBytes.flip();

      try {
         // Write the RF64 identifier and size.
         outChannel.write(sourceBytes);
         lByteWriteCounter = 12;

         // Write the remaining chunks, setting up the chunk iterator.
         chunkIterator = allChunks.iterator();
         while (chunkIterator.hasNext()) {
            tempChunk = chunkIterator.next();
            if (bDebug) {
               System.out.println("Writing chunk " + tempChunk.getckID() + " " + tempChunk.getckSIZE() + " " + tempChunk.getFileOffset() + " " + tempChunk.getOrder() + " " + tempChunk.getPriority());
            }

            //*****************************************************************//
            // Output the chunk identifier here.
            //
            // For a chunks of any size, always write the original ckID, not the GUID!
            //*****************************************************************//
            ByteBuffer bbTemp = ByteBuffer.allocate(8);
            bbTemp.order(ByteOrder.LITTLE_ENDIAN);
            bbTemp.position(0);
            bbTemp.put(tempChunk.getckID().getBytes());
            // Sizes of 4294967295 or more do not fit the 32-bit field. The -1 marker tells readers
            // to look the size up in ds64.
            if (tempChunk.getckSIZE() > 4294967294L) { //The real size is kept in the ds64 chunk.
               bbTemp.putInt(-1);
            } else if (tempChunk instanceof Chunk_DS64) {
               // The ds64 chunk is built with an 8 byte header, so it needs no W64 adjustment.
               bbTemp.putInt((int) tempChunk.getckSIZE() - 8);
            } else {
               // The written size field is the body length. For a W64 chunk of 1048, that is 1048
               // - 8 - 16 = 1024.
               bbTemp.putInt((int) tempChunk.getckSIZE() - 8 - intChunkSizeDiff);
            }
            bbTemp.flip();

            //****************************************
            // Write the 8-byte chunk header out.
            //****************************************
            outChannel.write(bbTemp);
            lByteWriteCounter += 8;

            //****************************************
            // Output the chunk data to file
            //****************************************
            if (tempChunk.bInMem) {  //Output from memory if the chunk is located in memory (applies to ds64, fmt and bext)
               if (tempChunk instanceof Chunk_BEXT) {
                  bbTemp = ((Chunk_BEXT) tempChunk).getBytes();
                  // The in-memory copy still holds the source header, 8 or 24 bytes. Its body
                  // starts after it, because a new header was just written.
                  bbTemp.position(8 + intChunkSizeDiff);
                  outChannel.write(bbTemp);
                  lByteWriteCounter += tempChunk.getckSIZE() - 8 - intChunkSizeDiff;
               }
               if (tempChunk instanceof Chunk_DS64) {
                  bbTemp = ((Chunk_DS64) tempChunk).getBytes();
                  bbTemp.position(8);
                  outChannel.write(bbTemp);
                  lByteWriteCounter += tempChunk.getckSIZE() - 8;

               }
               if (tempChunk instanceof Chunk_FMT) {
                  bbTemp = ((Chunk_FMT) tempChunk).getBytes();
                  bbTemp.position(8 + intChunkSizeDiff);
                  outChannel.write(bbTemp);
                  lByteWriteCounter += tempChunk.getckSIZE() - 8 - intChunkSizeDiff;
               }
            } //Outputting from file otherwise
            else {
               // Only the body is copied. The source header of 8 or 24 bytes is skipped, because a
               // RIFF header has already been written.
               long lSourceStart = tempChunk.getFileOffset() + 8 + intChunkSizeDiff; //Skip the source chunk header
               inChannel.position(lSourceStart);
               long lSourcePointer = lSourceStart;
               long lSourceEnd = lSourceStart + tempChunk.getckSIZE() - 8 - intChunkSizeDiff;

               synchronized (randomNumber) {

                  while (lSourcePointer < lSourceEnd) {
                     long lBytesTransferred;
                     if (lSourceEnd - lSourcePointer < 5000000) {
                        if (bDebug) {
                           System.out.println("Writing chunk " + tempChunk.getckID() + " a total of " + (lSourceEnd - lSourcePointer) + " bytes from source offset " + lSourcePointer);
                        }
                        lByteWriteCounter += (lSourceEnd - lSourcePointer);
                        lBytesTransferred = inChannel.transferTo(lSourcePointer, lSourceEnd - lSourcePointer, outChannel);
                     } //transfer as much as 5 megabytes at a time.
                     else {
                        if (bDebug) {
                           System.out.println("Writing chunk " + tempChunk.getckID() + " a total of " + 5000000 + " bytes from source offset " + lSourcePointer);
                        }
                        lBytesTransferred = inChannel.transferTo(lSourcePointer, 5000000, outChannel);
                        lByteWriteCounter += 5000000;
                     }
                     // transferTo moves nothing once the source has ended, so a chunk that runs past
                     // the end of the file stops the write.
                     if (lBytesTransferred <= 0) {
                        throw new IOException("Source file ends inside chunk " + tempChunk.getckID());
                     }
                     lSourcePointer += lBytesTransferred;

                     try {
                        //Sleep for between 100 and 200 ms.
                        Thread.sleep(randomNumber.nextInt(100) + 100);
                     } catch (InterruptedException e) {
                        System.out.println("Sleep interrupted.");
                     }
                     lastActivity = System.currentTimeMillis() / 1000;
                     setChanged();
                     notifyObservers();
                  }
               }
            }

         }
         outFile.close();
         tempDestFile.renameTo(destFile);
         inFile.close();
         sourceBytes = null;
         System.gc();

      } catch (IOException e) {
         System.out.println("Error while writing new file.");
         errorcode = 3;
         e.printStackTrace();
         // A failed write closes its streams too, so that no file is left held open.
         try {
            outFile.close();
            inFile.close();
         } catch (IOException ex) {
            status = 5;
         }
      }

      if (bAddBextChunkBackIn) {
         allChunks.add(bextChunk);
      }

      // The ds64 chunk added for this write is taken out again, so that a later write in the
      // source's own format, or a second conversion, does not carry it.
      allChunks.remove(ds64Chunk);
      ds64Chunk = null;
      Collections.sort(allChunks);
      return (true);
   }

   /**
    * Writes the wav data in memory to a W64 file, and converts any existing RF64
    * files to W64. Calling this method on a W64 file will simply write the
    * existing W64 to a new W64 file.
    * <p>
    * @return
    */
   public boolean convertToW64File() {
      Chunk tempChunk;
      if (strFileType.equalsIgnoreCase("W64")) {
         return (writeW64File()); //W64 -> W64
      }
      // Each W64 chunk has a 24 byte header instead of the 8 byte RIFF one, so 16 is
      // added to each chunk size, and each chunk is padded to a multiple of 8 bytes.
      lCalculatedFileSize = 40;
      boolean bAddBextChunkBackIn = false;

      if (bSkipBextChunkOnWrite) {
         if (allChunks.remove(bextChunk)) {
            System.out.println("bext chunk removed from output.");
            bAddBextChunkBackIn = true;
         }
      }

      // The ds64 chunk is not written to W64 files.
      allChunks.remove(ds64Chunk);

      // Now read through array of chunks and add up the sizes of the chunks and the file size indicator.
      chunkIterator = allChunks.iterator();

      while (chunkIterator.hasNext()) {
         tempChunk = chunkIterator.next();
         lCalculatedFileSize = lCalculatedFileSize + tempChunk.getckSIZE() + 16;

         //Units of data must be a multiple of 8
         int intPadding = 8 - (int) (tempChunk.getckSIZE() % 8);
         if (intPadding < 8) {
            lCalculatedFileSize += intPadding;
         }
      }

      sourceBytes = ByteBuffer.allocate(40);
      sourceBytes.order(ByteOrder.LITTLE_ENDIAN);
      sourceBytes.position(0);
      // The first two longs form the fixed riff GUID, and the last two form the wave GUID. All are
      // written little endian.
      sourceBytes.putLong(1283404047296391538L); //riff guid
      sourceBytes.putLong(212226600916645L);
      // A W64 file size counts the whole file, including this 40 byte header.
      sourceBytes.putLong(lCalculatedFileSize);
      sourceBytes.putLong(1284560480110010743L); //wave guid
      sourceBytes.putLong(-8440996603401023092L);
      sourceBytes.flip();

      try {
         outChannel.write(sourceBytes);
         lByteWriteCounter = 40;

         // Write the remaining chunks, setting up the chunk iterator.
         chunkIterator = allChunks.iterator();
         while (chunkIterator.hasNext()) {
            tempChunk = chunkIterator.next();
            if (bDebug) {
               System.out.println("Writing chunk " + tempChunk.getckID() + " " + tempChunk.getckSIZE() + " " + tempChunk.getFileOffset() + " " + tempChunk.getOrder() + " " + tempChunk.getPriority());
            }

            if (tempChunk instanceof Chunk_BEXT && tempChunk.bInMem) {
               // The W64 header size includes the 24 byte header. The RIFF chunk size already
               // counts 8 of those bytes, hence the +16.
               ByteBuffer bbTemp = getW64ChunkHeader(tempChunk.getckID(), tempChunk.getckSIZE() + 16);
               outChannel.write(bbTemp);
               lByteWriteCounter += 24;

               bbTemp = ((Chunk_BEXT) tempChunk).getBytes();
               // The bext buffer begins with an 8 byte RIFF header, which is skipped because the
               // W64 header replaces it.
               bbTemp.position(8);
               outChannel.write(bbTemp);
               lByteWriteCounter += (tempChunk.getckSIZE() - 8);

               //Units of data must be a multiple of 8
               int intPadding = 8 - (int) (tempChunk.getckSIZE() % 8);
               if (intPadding < 8) {
                  bbTemp = ByteBuffer.allocate(intPadding);
                  while (bbTemp.hasRemaining()) {
                     bbTemp.put((byte) 0);
                  }
                  bbTemp.flip();
                  outChannel.write(bbTemp);
                  System.out.println("Added " + intPadding + " bytes of padding to chunk " + tempChunk.getckID());
                  lByteWriteCounter += intPadding;
               }
            } //Outputting from file otherwise
            else {
               ByteBuffer bbTemp = getW64ChunkHeader(tempChunk.getckID(), tempChunk.getckSIZE() + 16);
               outChannel.write(bbTemp);
               lByteWriteCounter += 24;
               // The body starts 8 bytes in, just after the RIFF header.
               long lSourceStart = tempChunk.getFileOffset() + 8; //none of the old RIFF header data gets transferred for W64 files
               inChannel.position(lSourceStart);
               long lSourcePointer = lSourceStart;
               long lSourceEnd = lSourceStart + tempChunk.getckSIZE() - 8;

               synchronized (randomNumber) {

                  //transfer as much as 5 megabytes at a time.
                  while (lSourcePointer < lSourceEnd) {
                     long lBytesTransferred;
                     if (lSourceEnd - lSourcePointer < 5000000) {
                        if (bDebug) {
                           System.out.println("Writing chunk " + tempChunk.getckID() + " a total of " + (lSourceEnd - lSourcePointer) + " bytes from source offset " + lSourcePointer);
                        }
                        lByteWriteCounter += (lSourceEnd - lSourcePointer);
                        lBytesTransferred = inChannel.transferTo(lSourcePointer, lSourceEnd - lSourcePointer, outChannel);
                     } //transfer as much as 5 megabytes at a time.
                     else {
                        if (bDebug) {
                           System.out.println("Writing chunk " + tempChunk.getckID() + " a total of " + 5000000 + " bytes from source offset " + lSourcePointer);
                        }
                        lBytesTransferred = inChannel.transferTo(lSourcePointer, 5000000, outChannel);
                        lByteWriteCounter += 5000000;
                     }
                     // transferTo moves nothing once the source has ended, so a chunk that runs past
                     // the end of the file stops the write.
                     if (lBytesTransferred <= 0) {
                        throw new IOException("Source file ends inside chunk " + tempChunk.getckID());
                     }
                     lSourcePointer += lBytesTransferred;

                     try {
                        //Sleep for between 100 and 200 ms.
                        Thread.sleep(randomNumber.nextInt(100) + 100);
                     } catch (InterruptedException e) {
                        System.out.println("Sleep interrupted.");
                     }
                     lastActivity = System.currentTimeMillis() / 1000;
                     setChanged();
                     notifyObservers();
                  }

                  //Units of data must be a multiple of 8
                  int intPadding = 8 - (int) (tempChunk.getckSIZE() % 8);
                  if (intPadding < 8) {
                     bbTemp = ByteBuffer.allocate(intPadding);
                     while (bbTemp.hasRemaining()) {
                        bbTemp.put((byte) 0);
                     }
                     bbTemp.flip();
                     outChannel.write(bbTemp);
                     System.out.println("Added " + intPadding + " bytes of padding to chunk " + tempChunk.getckID());
                     lByteWriteCounter += intPadding;
                  }

               }
            }
         }
         outFile.close();
         tempDestFile.renameTo(destFile);
         inFile.close();
         sourceBytes = null;
         System.gc();
      } catch (IOException e) {
         System.out.println("Error while writing new file.");
         errorcode = 3;
         e.printStackTrace();
         // A failed write closes its streams too, so that no file is left held open.
         try {
            outFile.close();
            inFile.close();
         } catch (IOException ex) {
            status = 5;
         }
      }

      //Put back the chunks that were left out of the written file.
      if (ds64Chunk != null) {
         allChunks.add(ds64Chunk);
      }
      if (bAddBextChunkBackIn) {
         allChunks.add(bextChunk);
      }

      Collections.sort(allChunks);
      return (true);
   }

   /**
    * Writes the wav structure currently stored in memory to a W64 file.
    * <p>
    * @return
    */
   private boolean writeW64File() {
      // A W64 source's chunk sizes already include their 24 byte headers, so they are summed as
      // they are.
      Chunk tempChunk;
      // The chunk sizes of a W64 source already include the 24 byte headers,
      // each chunk is padded to a multiple of 8 bytes.
      lCalculatedFileSize = 40;
      boolean bAddBextChunkBackIn = false;

      if (bSkipBextChunkOnWrite) {
         if (allChunks.remove(bextChunk)) {
            System.out.println("bext chunk removed from output.");
            bAddBextChunkBackIn = true;
         }
      }

      // Now read through array of chunks and add up the sizes of the chunks and the file size indicator.
      chunkIterator = allChunks.iterator();

      while (chunkIterator.hasNext()) {
         tempChunk = chunkIterator.next();
         lCalculatedFileSize += tempChunk.getckSIZE();

         //Units of data must be a multiple of 8
         int intPadding = 8 - (int) (tempChunk.getckSIZE() % 8);
         if (intPadding < 8) {
            lCalculatedFileSize += intPadding;
         }
      }

      sourceBytes = ByteBuffer.allocate(40);
      sourceBytes.order(ByteOrder.LITTLE_ENDIAN);
      sourceBytes.position(0);
      sourceBytes.putLong(1283404047296391538L); //riff guid
      sourceBytes.putLong(212226600916645L);
      sourceBytes.putLong(lCalculatedFileSize);
      sourceBytes.putLong(1284560480110010743L); //wave guid
      sourceBytes.putLong(-8440996603401023092L);
      sourceBytes.flip();

      try {
         outChannel.write(sourceBytes);
         lByteWriteCounter = 40;

         // Write the remaining chunks, setting up the chunk iterator.
         chunkIterator = allChunks.iterator();
         while (chunkIterator.hasNext()) {
            tempChunk = chunkIterator.next();
            if (bDebug) {
               System.out.println("Writing chunk " + tempChunk.getckID() + " " + tempChunk.getckSIZE() + " " + tempChunk.getFileOffset() + " " + tempChunk.getOrder() + " " + tempChunk.getPriority());
            }

            // The in-memory bext buffer already holds its 24 byte W64 header.
            if (tempChunk instanceof Chunk_BEXT && tempChunk.bInMem) {
               outChannel.write(((Chunk_BEXT) tempChunk).getBytes());
               lByteWriteCounter += tempChunk.getckSIZE();

               //Units of data must be a multiple of 8
               int intPadding = 8 - (int) (tempChunk.getckSIZE() % 8);
               if (intPadding < 8) {
                  ByteBuffer bbTemp = ByteBuffer.allocate(intPadding);
                  while (bbTemp.hasRemaining()) {
                     bbTemp.put((byte) 0);
                  }
                  bbTemp.flip();
                  outChannel.write(bbTemp);
                  System.out.println("Added " + intPadding + " bytes of padding to chunk " + tempChunk.getckID());
                  lByteWriteCounter += intPadding;
               }
            } //Outputting from file otherwise
            else {
               long lSourceStart = tempChunk.getFileOffset();

               inChannel.position(lSourceStart);
               long lSourcePointer = lSourceStart;
               long lSourceEnd = lSourceStart + tempChunk.getckSIZE();

               // The data header is rebuilt with a fresh GUID and the current size, which may have
               // been corrected on read. The copy then resumes 24 bytes further on.
               if (tempChunk.getckID().equalsIgnoreCase("data")) {
                  ByteBuffer bbTemp = getW64ChunkHeader(tempChunk.getckID(), tempChunk.getckSIZE());
                  outChannel.write(bbTemp);
                  lByteWriteCounter += 24;
                  lSourceStart += 24;
                  inChannel.position(lSourceStart);
                  lSourcePointer = lSourceStart;
               }

               synchronized (randomNumber) {

                  //transfer as much as 5 megabytes at a time.
                  while (lSourcePointer < lSourceEnd) {
                     long lBytesTransferred;
                     if (lSourceEnd - lSourcePointer < 5000000) {
                        if (bDebug) {
                           System.out.println("Writing chunk " + tempChunk.getckID() + " a total of " + (lSourceEnd - lSourcePointer) + " bytes from source offset " + lSourcePointer);
                        }
                        lByteWriteCounter += (lSourceEnd - lSourcePointer);
                        lBytesTransferred = inChannel.transferTo(lSourcePointer, lSourceEnd - lSourcePointer, outChannel);
                     } //transfer as much as 5 megabytes at a time.
                     else {
                        if (bDebug) {
                           System.out.println("Writing chunk " + tempChunk.getckID() + " a total of " + 5000000 + " bytes from source offset " + lSourcePointer);
                        }
                        lBytesTransferred = inChannel.transferTo(lSourcePointer, 5000000, outChannel);
                        lByteWriteCounter += 5000000;
                     }
                     // transferTo moves nothing once the source has ended, so a chunk that runs past
                     // the end of the file stops the write.
                     if (lBytesTransferred <= 0) {
                        throw new IOException("Source file ends inside chunk " + tempChunk.getckID());
                     }
                     lSourcePointer += lBytesTransferred;

                     try {
                        //Sleep for between 100 and 200 ms.
                        Thread.sleep(randomNumber.nextInt(100) + 100);
                     } catch (InterruptedException e) {
                        System.out.println("Sleep interrupted.");
                     }
                     lastActivity = System.currentTimeMillis() / 1000;
                     setChanged();
                     notifyObservers();
                  }

                  //Units of data must be a multiple of 8
                  int intPadding = 8 - (int) (tempChunk.getckSIZE() % 8);
                  if (intPadding < 8) {
                     ByteBuffer bbTemp = ByteBuffer.allocate(intPadding);
                     while (bbTemp.hasRemaining()) {
                        bbTemp.put((byte) 0);
                     }
                     bbTemp.flip();
                     outChannel.write(bbTemp);
                     System.out.println("Added " + intPadding + " bytes of padding to chunk " + tempChunk.getckID());
                     lByteWriteCounter += intPadding;
                  }

               }
            }
         }
         outFile.close();
         tempDestFile.renameTo(destFile);
         inFile.close();
         sourceBytes = null;
         System.gc();

      } catch (IOException e) {
         System.out.println("Error while writing new file.");
         errorcode = 3;
         e.printStackTrace();
         // A failed write closes its streams too, so that no file is left held open.
         try {
            outFile.close();
            inFile.close();
         } catch (IOException ex) {
            status = 5;
         }
      }

      //Put the bext chunk back.
      if (bAddBextChunkBackIn) {
         allChunks.add(bextChunk);
         Collections.sort(allChunks);
      }

      return true;
   }

   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Global properties">
   /**
    * Returns the number of MiriLin objects currently existing in memory.
    * This allows users of the class to determine if they can exit a loop
    * waiting for all concurrent MiriLin threads to terminate before
    * proceeding.
    * <p/>
    * @return MiriLin object counter.
    */
   public static int getObjectCount() {
      return objectCount;
   }

   @Override
   protected void finalize() {
      // The count drops only when the garbage collector finalizes an object, so it can lag behind
      // the objects actually in use.
      objectCount--;
   }

   public int getErrorCode() {
      return errorcode;
   }
   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Chunk extraction and getter methods">
   //*****************************************************************
   // Read chunks sub-method.
   //
   // This takes an ArrayList as the source and adds and entry for each chunk we find. Whereever we see a chunk that need
   // extra processing we will start a new Chunk specific class. In this case the file will be read much more than once.
   //
   // The caller must ensure that all Chunk related instance variables are correct.
   //*****************************************************************
   private boolean extractChunks(long lFileStart, long lFileEnd, ArrayList<Chunk> chunkArrayList) {

      long lCurrentOffset = 12;
      // Chunk scanning starts at 12, just past "RIFF"/"RF64", the 4 byte size and "WAVE". The loop
      // stops when fewer than a full 8 byte header remains.
      int intOrder = 0;
      while ((lFileStart + lCurrentOffset + 8) < lFileEnd) {
         try {
            // Store contents of chunk
            sourceBytes = ByteBuffer.allocate(8);
            inChannel.position(lFileStart + lCurrentOffset);
            inChannel.read(sourceBytes);
            sourceBytes.order(ByteOrder.LITTLE_ENDIAN);
            sourceBytes.flip();

            Chunk tempChunk = new Chunk();
            tempChunk.load(sourceBytes, lFileStart + lCurrentOffset, intOrder++);
            long lChunkLength = tempChunk.getOriginalckSIZE();
            // Every RIFF chunk is at least its 8 byte header. The upper bound stops the offset
            // arithmetic from overflowing a long, which would otherwise send the loop backwards or
            // into an endless run.
            if (lChunkLength < 8 || lChunkLength > Long.MAX_VALUE - 8 - (lFileStart + lCurrentOffset)) {
               System.out.println("Invalid chunk size " + lChunkLength + " at position " + (lFileStart + lCurrentOffset));
               return false;
            }

            // Add specialist chunks,
            if (tempChunk.getckID().equalsIgnoreCase("ds64")) {
               Chunk_DS64 tempDS64Chunk = new Chunk_DS64(tempChunk);
               tempDS64Chunk.load__from_file();
               lFileEnd = lFileStart + lIndicatedFileSize;
               tempChunk = tempDS64Chunk;

               bHasDS64Chunk = true;
               ds64Chunk = tempDS64Chunk;
            }
            if (tempChunk.getckID().equalsIgnoreCase("bext")) {
               Chunk_BEXT tempBEXTChunk = new Chunk_BEXT(tempChunk);
               tempChunk = tempBEXTChunk;

               // A bext chunk over 8192 bytes is not loaded. It is copied from the file like any
               // other chunk, and the bext getters answer as for a file without one.
               if (tempBEXTChunk.load__from_file()) {
                  bHasBextChunk = true;
                  bextChunk = tempBEXTChunk;
               }
            }
            if (tempChunk.getckID().equalsIgnoreCase("fmt ")) {
               Chunk_FMT tempFMTChunk = new Chunk_FMT(tempChunk);
               tempFMTChunk.load__from_file();
               fmtChunk = tempFMTChunk;
               tempChunk = tempFMTChunk;
            }

            if (tempChunk.getckID().equalsIgnoreCase("data")) {
               lDataChunkSize = tempChunk.getckSIZE();
               // A size of 8 means the header declared a body length of 0. The data chunk is then
               // taken to run to the scan end. For example, with lFileEnd 1,000,044 and an offset
               // of 36, the size becomes 1,000,008.
               if (lDataChunkSize == 8) {
                  lDataChunkSize = lFileEnd - lFileStart - lCurrentOffset;
                  tempChunk.setckSIZE(lDataChunkSize);
                  tempChunk.setOriginalckSIZE(lDataChunkSize);
                  if (bDebug) {
                     System.out.println("After correcting for the special case where VCS has set the data chunk size to 0...");
                  }
               }
            }

            chunkArrayList.add(tempChunk);

            if (bDebug) {
               System.out.println("Found chunk  " + tempChunk.getckID() + " size " + tempChunk.getckSIZE() + " at position " + (lFileStart + lCurrentOffset));
            }
            // Increment current offset by size of chunk.
            lCurrentOffset += tempChunk.getOriginalckSIZE();
            if (bDebug) {
               System.out.println("" + (lFileEnd - (lFileStart + lCurrentOffset)) + " bytes remaining.");
            }
         } catch (Exception ex) {
            System.out.println("Exception caused while extracting standard chunks " + ex);
            return false;
         }
      }
      return true;
   }

   //*****************************************************************
   // Read W64 chunks sub-method.
   //
   // This takes an ArrayList as the source and adds and entry for each chunk we find. Whereever we see a chunk that need
   // extra processing we will start a new Chunk specific class. In this case the file will be read much more than once.
   //
   // The caller must ensure that all Chunk related instance variables are correct.
   //*****************************************************************
   private boolean extractW64Chunks(long lFileStart, long lFileEnd, ArrayList<Chunk> chunkArrayList) {

      // A W64 file header is 40 bytes: the riff GUID (16), a 64-bit size (8) and the wave GUID
      // (16). Each chunk header is 24 bytes, so a shorter remainder ends the loop.
      long lCurrentOffset = 40;
      int intOrder = 0;

      while ((lFileStart + lCurrentOffset + 24) < lFileEnd) {
         try {
            // Store contents of chunk
            sourceBytes = ByteBuffer.allocate(24);
            inChannel.position(lFileStart + lCurrentOffset);
            inChannel.read(sourceBytes);
            sourceBytes.order(ByteOrder.LITTLE_ENDIAN);
            sourceBytes.flip();

            Chunk tempChunk = new Chunk();
            if (!tempChunk.load(sourceBytes, lFileStart + lCurrentOffset, intOrder++)) {
               return false;
            }
            long lChunkLength = tempChunk.getOriginalckSIZE();
            // A W64 chunk size includes its 24 byte header, so anything smaller cannot be a valid
            // chunk.
            if (lChunkLength < 24 || lChunkLength > Long.MAX_VALUE - 8 - (lFileStart + lCurrentOffset)) {
               System.out.println("Invalid W64 chunk size " + lChunkLength + " at position " + (lFileStart + lCurrentOffset));
               return false;
            }

            // Add specialist chunks, in this case Chunk_BEXT and add them to the currentbextchunk of this object.
            if (tempChunk.getckID().equalsIgnoreCase("bext")) {
               Chunk_BEXT tempBEXTChunk = new Chunk_BEXT(tempChunk);
               tempChunk = tempBEXTChunk;

               // A bext chunk over 8192 bytes is not loaded. It is copied from the file like any
               // other chunk, and the bext getters answer as for a file without one.
               if (tempBEXTChunk.load__from_file()) {
                  bHasBextChunk = true;
                  bextChunk = tempBEXTChunk;
               }
            }
            if (tempChunk.getckID().equalsIgnoreCase("fmt ")) {
               Chunk_FMT tempFMTChunk = new Chunk_FMT(tempChunk);
               tempFMTChunk.load__from_file();
               fmtChunk = tempFMTChunk;
               tempChunk = tempFMTChunk;
            }

            if (tempChunk.getckID().equalsIgnoreCase("data")) {
               lDataChunkSize = tempChunk.getckSIZE();
               // A size of 24 means the header declared an empty body. The data chunk is then
               // extended to the end of the scan range.
               if (lDataChunkSize == 24) {
                  lDataChunkSize = lFileEnd - lFileStart - lCurrentOffset;
                  tempChunk.setckSIZE(lDataChunkSize);
                  tempChunk.setOriginalckSIZE(lDataChunkSize);
                  if (bDebug) {
                     System.out.println("After correcting for the special case where VCS has set the data chunk size to 0...");
                  }
               }
            }

            chunkArrayList.add(tempChunk);

            if (bDebug) {
               System.out.println("Found chunk  " + tempChunk.getckID() + " size " + tempChunk.getckSIZE() + " at position " + (lFileStart + lCurrentOffset));
            }
            // Increment current offset by size of chunk.
            lCurrentOffset += tempChunk.getOriginalckSIZE();
            // Skip the padding if the chunk size is not a multiple of 8 bytes
            int intPadding = 8 - (int) (tempChunk.getOriginalckSIZE() % 8);
            if (intPadding < 8) {
               lCurrentOffset += intPadding;
               System.out.println("Skipped " + intPadding + " bytes of padding in chunk " + tempChunk.getckID());
            }
            if (bDebug) {
               System.out.println("" + (lFileEnd - (lFileStart + lCurrentOffset)) + " bytes remaining.");
            }

         } catch (IOException ex) {
            System.out.println("Exception caused while extracting W64 chunks " + ex);
            return false;
         }
      }
      return true;
   }
   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Multipart methods">
   /**
    * Sets the source file for processing after object creation. This allows
    * multiple files to be processed using the same class structures.
    * <p>
    * @param setSrcFile
    * @return True if the source file exists and can be read.
    */
   public boolean setSrcFile(File setSrcFile) {
      // Each call raises the object count, even on an object that has already been counted.
      objectCount++;

      bReadOnly = true;
      srcFile = setSrcFile;

      // Check to see if the source file exists;
      if (srcFile.exists() && srcFile.canRead()) {
         return true;
      }
      return false;
   }

   public void setMultipart(boolean setMultipart) {
      bMultipart = setMultipart;
   }

   public long getIndicatedFileSize() {
      return lIndicatedFileSize;
   }

   public long getLByteWriteCounter() {
      return lByteWriteCounter;
   }

   public long getLastActivity() {
      return lastActivity;
   }

   public int getSampleRate() {
      try {
         ByteBuffer byteData = ((Chunk_FMT) fmtChunk).getBytes();
         byteData.order(ByteOrder.LITTLE_ENDIAN);
         if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
            // In fmt, the sample rate sits 4 bytes into the body: 8 + 4 = 12 for RIFF, 24 + 4 = 28
            // for W64.
            byteData.position(12);
         } else {
            byteData.position(28);
         }
         return byteData.getInt();
      } catch (Exception e) {
         return 0;
      }
   }

   public int getByteRate() {
      try {
         ByteBuffer byteData = ((Chunk_FMT) fmtChunk).getBytes();
         byteData.order(ByteOrder.LITTLE_ENDIAN);
         if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
            // The byte rate follows the sample rate: body offset 8, so 16 for RIFF and 32 for W64.
            byteData.position(16);
         } else {
            byteData.position(32);
         }
         return byteData.getInt();
      } catch (Exception e) {
         return 0;
      }
   }

   public double getNoOfSamples() {
      try {
         int intChunkSizeDiff = 0;
         if (strFileType.equalsIgnoreCase("W64")) {
            intChunkSizeDiff = 16;
         }

         ByteBuffer byteData = ((Chunk_FMT) fmtChunk).getBytes();
         byteData.order(ByteOrder.LITTLE_ENDIAN);
         int intOffset;
         if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
            intOffset = 8;
         } else {
            intOffset = 24;
         }
         byteData.position(intOffset + 2);
         int intChannels = byteData.getShort();
         byteData.position(intOffset + 4);
         int intSampleRate = byteData.getInt();
         byteData.position(intOffset + 8);
         int intByteRate = byteData.getInt();

         if (intByteRate <= 0) {
            return 0;
         }

         // The body size is lDataChunkSize minus the 8 byte header, plus 16 more for W64. The
         // product is computed in long. For example, 2 channels × 48000 × 192000 / 192000 gives
         // 96000.
         return (intChannels * intSampleRate * (lDataChunkSize - 8 - intChunkSizeDiff)) / intByteRate;
      } catch (Exception e) {
         return 0;
      }
   }

   public int getNoOfChannels() {
      try {
         ByteBuffer byteData = ((Chunk_FMT) fmtChunk).getBytes();
         byteData.order(ByteOrder.LITTLE_ENDIAN);
         int intOffset;
         if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
            intOffset = 8;
         } else {
            intOffset = 24;
         }
         byteData.position(intOffset + 2);
         return byteData.getShort();
      } catch (Exception e) {
         return 0;
      }
   }

   public short getBitsPerSample() {
      try {
         ByteBuffer byteData = ((Chunk_FMT) fmtChunk).getBytes();
         byteData.order(ByteOrder.LITTLE_ENDIAN);
         int intOffset;
         if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
            intOffset = 8;
         } else {
            intOffset = 24;
         }
         byteData.position(intOffset + 14);
         return byteData.getShort();
      } catch (Exception e) {
         return 0;
      }
   }

   public double getDuration() {
      try {
         int intChunkSizeDiff = 0;
         if (strFileType.equalsIgnoreCase("W64")) {
            intChunkSizeDiff = 16;
         }

         ByteBuffer byteData = ((Chunk_FMT) fmtChunk).getBytes();
         byteData.order(ByteOrder.LITTLE_ENDIAN);
         int intOffset;
         if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
            intOffset = 8;
         } else {
            intOffset = 24;
         }
         byteData.position(intOffset);
         short shortAudioFormat = byteData.getShort();
         byteData.position(intOffset + 8);
         int intByteRate = byteData.getInt();
         // The duration is only worked out for format codes 0x0001, 0x0003 and 0x0055.
         if (shortAudioFormat == 0x0001 || shortAudioFormat == 0x0003 || shortAudioFormat == 0x0055) {
            // The division is done in double, so the fraction is kept. For example, 1,000,000 body
            // bytes at 192000 bytes per second gives 5.208.
            return (double) (lDataChunkSize - 8 - intChunkSizeDiff) / intByteRate;
         }
         return 0;
      } catch (Exception e) {
         return 0;
      }
   }

   public boolean hasBextChunk() {
      return bHasBextChunk;
   }

   public String getFileType() {
      return strFileType;
   }

   public String getBextTitle() {
      if (!hasBextChunk()) {
         return "";
      }
      ByteBuffer byteData = ((Chunk_BEXT) bextChunk).getBytes();
      byteData.order(ByteOrder.LITTLE_ENDIAN);
      if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
         // bext fields sit at fixed offsets past the chunk header: 8 bytes for RIFF, 24 for W64.
         // Description is 256 bytes, originator 32 (at 256), originator reference 32 (at 288), and
         // the origination date and time at 320.
         byteData.position(8);
      } else {
         byteData.position(24);
      }
      byte tempByte;
      StringBuilder strTemp = new StringBuilder(256);
      for (int i = 0; i < 256; i++) {
         tempByte = byteData.get();
         //Leave out values of 31 and below and 127, which are unprintable and won't display correctly...
         if (tempByte > 31 && tempByte != 127) {
            strTemp.append((char) tempByte);
         }
      }
      return strTemp.toString();
   }

   public String getBextAuthor() {
      if (!hasBextChunk()) {
         return "";
      }
      ByteBuffer byteData = ((Chunk_BEXT) bextChunk).getBytes();
      byteData.order(ByteOrder.LITTLE_ENDIAN);

      if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
         byteData.position(264);
      } else {
         byteData.position(280);
      }
      byte tempByte;
      StringBuilder strTemp = new StringBuilder(32);
      for (int i = 0; i < 32; i++) {
         tempByte = byteData.get();
         //Leave out values of 31 and below and 127, which are unprintable and won't display correctly...
         if (tempByte > 31 && tempByte != 127) {
            strTemp.append((char) tempByte);
         }
      }
      return strTemp.toString();
   }

   public String getBextProgNo() {
      if (!hasBextChunk()) {
         return "";
      }
      ByteBuffer byteData = ((Chunk_BEXT) bextChunk).getBytes();
      byteData.order(ByteOrder.LITTLE_ENDIAN);
      if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
         byteData.position(296);
      } else {
         byteData.position(312);
      }
      byte tempByte;
      StringBuilder strTemp = new StringBuilder(32);
      for (int i = 0; i < 32; i++) {
         tempByte = byteData.get();
         //Leave out values of 31 and below and 127, which are unprintable and won't display correctly...
         if (tempByte > 31 && tempByte != 127) {
            strTemp.append((char) tempByte);
         }
      }
      return strTemp.toString();
   }

   public Date getBextRecordDate() {
      if (!hasBextChunk()) {
         return new Date(0);
      }
      ByteBuffer byteData = ((Chunk_BEXT) bextChunk).getBytes();
      // bext stores the date as "yyyy-MM-dd" and the time as "HH:mm:ss" back to back. Separators
      // are mapped to '-' so that one pattern parses all 18 characters.
      SimpleDateFormat fmtBwfDateFormat = new SimpleDateFormat("yyyy-MM-ddHH-mm-ss");
      byteData.order(ByteOrder.LITTLE_ENDIAN);
      if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
         byteData.position(328);
      } else {
         byteData.position(344);
      }

      byte tempByte;
      StringBuilder strTemp = new StringBuilder(18);
      for (int i = 0; i < 18; i++) {
         tempByte = byteData.get();
         strTemp.append((char) tempByte);
      }
      String strDate = strTemp.toString();
      strDate = strDate.replace('_', '-');
      strDate = strDate.replace(':', '-');
      strDate = strDate.replace(' ', '-');
      strDate = strDate.replace('.', '-');

      Date dRecordDate;
      try {
         dRecordDate = fmtBwfDateFormat.parse(strDate);
      } catch (ParseException e) {
         // An unparseable date falls back to the epoch, the same value returned when there is no
         // bext chunk.
         dRecordDate = new Date(0);
      }
      return dRecordDate;
   }

   /**
    * 
    * Gets the BWF bext tag ORIGINATOR_REFERENCE from the bext chunk.
    * <p/>
    * @return string   maxium 32 characters, null and high order characters are filtered out.
    */
   public String getBextOriginatorRef() {
      if (!hasBextChunk()) {
         return "";
      }
      ByteBuffer byteData = ((Chunk_BEXT) bextChunk).getBytes();
      byteData.order(ByteOrder.LITTLE_ENDIAN);
      if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
         byteData.position(296);
      } else {
         byteData.position(312);
      }
      byte tempByte;
      StringBuilder strTemp = new StringBuilder(32);
      for (int i = 0; i < 32; i++) {
         tempByte = byteData.get();
         //Leave out null and high order bytes.
         if (tempByte > 0) {
            strTemp.append((char) tempByte);
         }
      }

      return strTemp.toString();
   }

   /**
    *
    * Gets the BWF bext tag TIME_REFERENCE from the bext chunk.
    * <p/>
    * @return long 8 byte long value containg samples since midnight (positive or negative).
    */
   public long getBextTimeCodeOffset() {
      if (!hasBextChunk()) {
         return 0L;
      }
      ByteBuffer byteData = ((Chunk_BEXT) bextChunk).getBytes();
      byteData.order(ByteOrder.LITTLE_ENDIAN);
      if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
         // The time reference is a 64-bit sample count at body offset 338.
         byteData.position(346);
      } else {
         byteData.position(362);
      }
      return byteData.getLong();
   }

   /**
    * Sets the time code offset (time reference attribute) in the bext tag of
    * the bext chunk.
    * <p/>
    * @param setBextTimeCodeOffset
    * @return  boolean True if update was successful
    */
   public boolean setBextTimeCodeOffset(long setBextTimeCodeOffset) {
      Chunk_BEXT tempChunk = null;
      if (!hasBextChunk()) {
         tempChunk = createBextChunk();
      } else {
         tempChunk = (Chunk_BEXT) bextChunk;
      }

      ByteBuffer byteData = ByteBuffer.allocate(8);
      byteData.order(ByteOrder.LITTLE_ENDIAN);
      byteData.putLong(setBextTimeCodeOffset);
      byteData.position(0);

      if (tempChunk instanceof Chunk_BEXT) {
         int intOffset;
         if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
            intOffset = 8;
         } else {
            intOffset = 24;
         }
         // Offset 338 matches the getter: 8 + 338 = 346.
         return tempChunk.setBytes(byteData, intOffset + 338);
      }
      return false;
   }

   /**
    * Creates a placeholder bext chunk in the current wave file.
    * <p/>
    * @return Chunk_BEXT
    */
   public Chunk_BEXT createBextChunk() {
      Chunk_BEXT tempBEXTChunk = new Chunk_BEXT();  //Start a new Chunk object of type BWF bext
      allChunks.add(tempBEXTChunk); //Add the new chunk to the chunk array
      Collections.sort(allChunks);
      bextChunk = tempBEXTChunk;
      bHasBextChunk = true;
      return tempBEXTChunk;
   }

   /**
    * Sets whether the bext chunk is left out of the written file.
    * <p/>
    * @param bSetSkipBextChunkOnWrite
    */
   public void setSkipBextChunkOnWrite(boolean bSetSkipBextChunkOnWrite) {
      bSkipBextChunkOnWrite = bSetSkipBextChunkOnWrite;
   }

   /**
    *
    * Sets the BWF bext tag ORIGINATOR_REFERENCE tag in the bext chunk. The
    * maximum string length is 32 characters. If the length of the
    * setOriginatorReference string exceeds 32 characters the data will be
    * truncated.
    * <p/>
    * @param setOriginatorReference
    * @return boolean True if the update was successful.
    */
   public boolean setBextOriginatorRef(String setOriginatorReference) {
      Chunk_BEXT tempChunk = null;
      if (!hasBextChunk()) {
         tempChunk = createBextChunk();
      } else {
         tempChunk = (Chunk_BEXT) bextChunk;
      }

      // Truncation is done in characters. Text encoded as multibyte can still exceed the 32 byte
      // buffer.
      if (setOriginatorReference.length() > 32) {
         setOriginatorReference = setOriginatorReference.substring(0, 32);
      }

      ByteBuffer byteData = ByteBuffer.allocate(32);
      byteData.put(setOriginatorReference.getBytes());
      byte nullByte = 0;
      while (byteData.hasRemaining()) {
         byteData.put(nullByte);
      }
      byteData.position(0);

      if (tempChunk instanceof Chunk_BEXT) {
         int intOffset;
         if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
            intOffset = 8;
         } else {
            intOffset = 24;
         }
         // Body offset 288 is the originator reference, which getBextOriginatorRef reads at 296 or
         // 312.
         return tempChunk.setBytes(byteData, intOffset + 288);
      }
      return false;
   }

   public boolean setBextTitle(String setTitle) {
      Chunk_BEXT tempChunk = null;
      if (!hasBextChunk()) {
         tempChunk = createBextChunk();
      } else {
         tempChunk = (Chunk_BEXT) bextChunk;
      }

      if (setTitle.length() > 256) {
         setTitle = setTitle.substring(0, 256);
      }

      ByteBuffer byteData = ByteBuffer.allocate(256);
      byteData.put(setTitle.getBytes());
      byte nullByte = 0;
      while (byteData.hasRemaining()) {
         byteData.put(nullByte);
      }
      byteData.position(0);

      if (tempChunk instanceof Chunk_BEXT) {
         int intOffset;
         if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
            intOffset = 8;
         } else {
            intOffset = 24;
         }
         // Body offset 0 of the bext chunk is the 256 byte description field.
         return tempChunk.setBytes(byteData, intOffset);
      }
      return false;
   }
   //</editor-fold>

   //<editor-fold defaultstate="collapsed" desc="Support methods">
   //<editor-fold defaultstate="collapsed" desc="Chunk classes">
   //*****************************************************************
   // General chunk class
   //*****************************************************************
   public class Chunk implements Comparable<Chunk> {
      /**
       * The strChunkID generally holds the 4cc name for the chunk.
       */
      protected String strChunkID;

      /**
       * The bufGUID holds the 16 byte GUID for W64 chunks.
       */
      private ByteBuffer bufGUID;

      /**
       * The lChunkSize holds the current chunk size.
       */
      protected long lChunkSize;
      /**
       * The lOriginalChunkSize holds the chunk size as found in the file.
       */
      protected long lOriginalChunkSize;
      /**
       * The lFileOffset holds the position of the chunk in the source file.
       */
      protected long lFileOffset;
      /**
       * The intOrder value holds the position of the chunk among the chunks of
       * the source file.
       */
      protected int intOrder;

      public Chunk(Chunk chunkSourceChunk) {
         strChunkID = chunkSourceChunk.getckID();
         bufGUID = chunkSourceChunk.getBufGUID();
         lChunkSize = chunkSourceChunk.getckSIZE();
         lOriginalChunkSize = chunkSourceChunk.getOriginalckSIZE();
         lFileOffset = chunkSourceChunk.getFileOffset();
         intOrder = chunkSourceChunk.getOrder();
         intPriority = chunkSourceChunk.getPriority();
         bInMem = chunkSourceChunk.getInMem();
      }

      public Chunk() {
      }

      /**
       * The intPriority value allows certain object types to stay ahead or
       * behind the data chunk "key" (the most important chunk in the file). The
       * FMT chunk for example needs to come ahead of the DATA chunk has it
       * describes the DATA chunk format (this is not absolutely crucial, but it
       * is good practice).
       */
      protected int intPriority = 3;
      /**
       * True if the chunk data is held in memory.
       */
      protected boolean bInMem = false;

      /**
       * Reads the chunk id and size from the chunk header.
       *
       * @param inputData
       * @param setFileOffset
       * @param setOrder
       * @return
       */
      public boolean load(ByteBuffer inputData, long setFileOffset, int setOrder) {
         lFileOffset = setFileOffset;
         intOrder = setOrder;
         try {
            switch (strFileType) {
               case "WAV":
               case "RF64":
                  StringBuilder strTemp = new StringBuilder(4);
                  for (int i = 0; i < 4; i++) {
                     strTemp.append((char) inputData.get());
                  }
                  strChunkID = strTemp.toString();
                  inputData.order(ByteOrder.LITTLE_ENDIAN);
                  int intSignedInt = inputData.getInt();
                  //For standard WAV files, chunk size is usually < 4GB and contains a valid value
                  if (intSignedInt != 0xFFFFFFFF) {
                     // Masking reads the field as unsigned, so sizes from 2 GB to just under 4 GB
                     // stay positive. The 8 added makes lChunkSize include the chunk header.
                     lChunkSize = intSignedInt & 0xFFFFFFFFL;
                     lChunkSize += 8;
                  } //If the chunk size is recognised as 0xFFFFFFFF lets assume it is inside an RF64 file so check the hashChunkSizes for more info.
                  else {
                     lChunkSize = hashChunkSizes.get(strChunkID);
                  }
                  /*
                                Units of data must be a multiple of 2 in WAV files
                                Ie. there is only 1 byte padding allowed in these files, if a particular chunk is an odd size, pad with Zero.
                  */
                  if (lChunkSize % 2 == 1) {
                     lChunkSize += 1;
                  }
                  /* The original chunk size is used to step through the file during parsing. */
                  lOriginalChunkSize = lChunkSize;
                  break;
               case "W64":
                  strTemp = new StringBuilder(4);
                  for (int i = 0; i < 4; i++) {
                     strTemp.append((char) inputData.get());
                  }
                  strChunkID = strTemp.toString();

                  // The first 16 bytes of a W64 header are the GUID. They are kept as a slice,
                  // then the limit and position are restored so the 64-bit size at offset 16 can
                  // be read.
                  inputData.position(0);
                  inputData.limit(16);
                  bufGUID = inputData.slice();
                  inputData.limit(inputData.capacity());
                  inputData.position(16);

                  int intLowBytes = inputData.getInt();
                  int intHighBytes = inputData.getInt();
                  // W64 sizes are 64-bit little endian and already include the 24 byte header. The
                  // low word is masked so that its sign bit does not spread into the high word.
                  lChunkSize = ((long) intHighBytes << 32) | (intLowBytes & 0xffffffffL);
                  lOriginalChunkSize = lChunkSize;

                  break;
            }
         } catch (BufferUnderflowException e) {
            System.out.println("Unexpectedly reached end of file while reading " + srcFile);
            return false;
         }
         // Set the default priority here.
         if (strChunkID.equalsIgnoreCase("ds64")) {
            intPriority = 0;
         } //Must stay with the long size indicator.
         if (strChunkID.equalsIgnoreCase("bext")) {
            intPriority = 1;
         } //Should come before the normal fmt (and data) chunk.
         if (strChunkID.equalsIgnoreCase("fmt ")) {
            intPriority = 2;
         } //Must stay with the data chunk.

         return true;
      }

      public ByteBuffer getBufGUID() {
         return bufGUID;
      }

      public String getckID() {
         return strChunkID;
      }

      public long getckSIZE() {
         return lChunkSize;
      }

      public long getOriginalckSIZE() {
         return lOriginalChunkSize;
      }

      public void setckSIZE(long setckSIZE) {
         lChunkSize = setckSIZE;
      }

      public void setOriginalckSIZE(long setOriginalckSIZE) {
         lOriginalChunkSize = setOriginalckSIZE;
      }

      public long getFileOffset() {
         return lFileOffset;
      }

      public int getOrder() {
         return intOrder;
      }

      public int getPriority() {
         return intPriority;
      }

      public boolean getInMem() {
         return bInMem;
      }

      @Override
      public int compareTo(Chunk o) {
         // Chunks are ordered by priority first and by position in the source file second. A chunk
         // created in memory has order 0, so it sorts first within its priority.
         int intPriorityComparison = Integer.compare(intPriority, o.getPriority());

         if (intPriorityComparison == 0) {
            return Integer.compare(intOrder, o.getOrder());
         } else {
            return intPriorityComparison;
         }

      }

   }

   //*****************************************************************
   // BEXT chunk class
   //*****************************************************************
   public class Chunk_BEXT extends Chunk {

      /**
       * The chunk data held in memory, including the chunk header.
       */
      private ByteBuffer bbInternalData;
      private long lNewChunkSize;

      public Chunk_BEXT(Chunk chunkSourceChunk) {
         super(chunkSourceChunk);
      }

      public Chunk_BEXT() {
         super();
         int intOffset = 8;
         switch (strFileType) {
            case "WAV":
            case "RF64":
               intOffset = 8;
               // 1048 bytes is an 8 byte header plus a 1040 byte body, and 1040 is the value
               // stored in the size field.
               bbInternalData = ByteBuffer.allocate(1048);										//Actual Chunk Header size is 8 bytes
               bbInternalData.order(ByteOrder.LITTLE_ENDIAN);
               bbInternalData.put("bext".getBytes());
               bbInternalData.putInt(1040);
               break;
            // Any other file type, such as M4A, gets the W64 layout, at the offsets that the bext
            // getters and setters use for it.
            case "W64":
            default:
               intOffset = 24;
               bbInternalData = ByteBuffer.allocate(1048);										//Actual Chunk Header size is 24 bytes
               bbInternalData.order(ByteOrder.LITTLE_ENDIAN);
               bbInternalData.putLong(1284560480361801058L);	     								//guid
               bbInternalData.putLong(-8440996603401023092L);
               bbInternalData.putLong(1048);
               break;
         }
         // The placeholder date "1970-01-01" and time "00-00-00" fill 18 bytes at body offset 320.
         // A zero time reference and a zero int follow.
         bbInternalData.position(intOffset + 320);
         bbInternalData.put("1970-01-0100-00-00".getBytes());
         bbInternalData.putLong(0L);
         bbInternalData.putInt(0);
         bbInternalData.position(0);
         // flip sets the limit to 0 here, so the limit is restored to full capacity. getBytes and
         // setBytes work over the whole buffer.
         bbInternalData.flip();
         bbInternalData.limit(bbInternalData.capacity());

         lChunkSize = 1048;
         lNewChunkSize = 1048;
         lOriginalChunkSize = 1048;
         lFileOffset = 0;
         intOrder = 0;
         bInMem = true;
         intPriority = 1; //Should come before the normal fmt (and data) chunk.
         strChunkID = "bext";
      }

      public boolean load__from_file() {
         // Chunks larger than 8192 bytes are not read into memory. bInMem stays false and the
         // chunk is then copied from the file.
         if (lChunkSize > 8192) {
            return false;
         }
         // Short bext chunks are zero-filled up to 864 bytes, and the size field is rewritten to
         // match. For example, a 610 byte chunk becomes 864, with a field of 856.
         if (lChunkSize > 864) {
            bbInternalData = ByteBuffer.allocate((int) lChunkSize);
            lNewChunkSize = lChunkSize;
         } else {
            bbInternalData = ByteBuffer.allocate(864);
            lNewChunkSize = 864;
         }
         try {
            bbInternalData.order(ByteOrder.LITTLE_ENDIAN);

            // Only the bytes from the file are read, including its header. The rest of the buffer
            // is then zero padded.
            bbInternalData.limit((int) lChunkSize);
            inChannel.position(lFileOffset);
            inChannel.read(bbInternalData);
            bbInternalData.limit(bbInternalData.capacity());
            byte nullByte = 0;
            while (bbInternalData.hasRemaining()) {
               bbInternalData.put(nullByte);
            }

            if (strFileType.equalsIgnoreCase("WAV") || strFileType.equalsIgnoreCase("RF64")) {
               bbInternalData.putInt(4, (int) (lNewChunkSize - 8));
            } else {
               bbInternalData.putLong(16, lNewChunkSize);
            }
            bbInternalData.flip();
         } catch (IOException ex) {
            System.out.println("Exception caused while reading bext chunk" + ex);
         }
         bInMem = true;
         lChunkSize = lNewChunkSize;
         return true;
      }

      public ByteBuffer getBytes() {
         // The result holds the header and body, lNewChunkSize bytes long, and is flipped ready to
         // write.
         ByteBuffer bbOutputData = ByteBuffer.allocate((int) lNewChunkSize);
         bbOutputData.position(0);
         bbInternalData.position(0);
         while (bbOutputData.hasRemaining() && bbInternalData.hasRemaining()) {
            bbOutputData.put(bbInternalData.get());
         }
         bbOutputData.flip();
         return bbOutputData;
      }

      public boolean setBytes(ByteBuffer setBytes, int setPosition) {
         // A write is refused if it would run past the buffer. For example, a 256 byte title at
         // offset 24 needs a capacity of at least 280.
         if (setBytes.capacity() + setPosition > bbInternalData.capacity()) {
            return false;
         }
         System.out.println("Going to write bytes to bext chunk at " + setPosition + " chunk data size is " + bbInternalData.capacity() + " chunk limit is " + bbInternalData.limit());
         bbInternalData.position(setPosition);
         int i = 0;
         while (setBytes.hasRemaining() && bbInternalData.hasRemaining()) {
            bbInternalData.put(setBytes.get());
            i++;
         }
         System.out.println("" + i + " bytes written to bext chunk at " + setPosition + " chunk data size is " + bbInternalData.capacity());
         return true;
      }

   }

   //*****************************************************************
   // FMT chunk class
   //*****************************************************************
   public class Chunk_FMT extends Chunk {

      /**
       * The chunk data held in memory, including the chunk header.
       */
      private ByteBuffer bbInternalData;

      public Chunk_FMT(Chunk chunkSourceChunk) {
         super(chunkSourceChunk);
      }

      public boolean load__from_file() {
         if (lChunkSize > 8192) {
            return false;
         }
         bbInternalData = ByteBuffer.allocate((int) lChunkSize);
         try {
            inChannel.position(lFileOffset);
            inChannel.read(bbInternalData);
            bbInternalData.flip();
         } catch (IOException ex) {
            System.out.println("Exception caused while reading fmt chunk" + ex);
         }
         bInMem = true;
         return true;
      }

      public ByteBuffer getBytes() {
         ByteBuffer bbOutputData = ByteBuffer.allocate((int) lChunkSize);
         bbOutputData.position(0);
         bbInternalData.position(0);
         while (bbOutputData.hasRemaining() && bbInternalData.hasRemaining()) {
            bbOutputData.put(bbInternalData.get());
         }
         bbOutputData.flip();
         return bbOutputData;
      }

      public boolean setBytes(ByteBuffer setBytes, int setPosition) {
         if (setBytes.capacity() + setPosition > bbInternalData.capacity()) {
            return false;
         }
         bbInternalData.position(setPosition);
         int i = 0;
         while (setBytes.hasRemaining() && bbInternalData.hasRemaining()) {
            bbInternalData.put(setBytes.get());
            i++;
         }
         System.out.println("" + i + " bytes written to fmt chunk at " + setPosition + " chunk data size is " + bbInternalData.capacity());
         return true;
      }

   }

   //*****************************************************************
   // DS64 chunk class
   //
   // The ds64 chunk holds the 64 bit file, data chunk and other chunk
   // sizes of an RF64 file.
   //*****************************************************************
   public class Chunk_DS64 extends Chunk {

      /**
       * The chunk data held in memory, including the chunk header.
       */
      private ByteBuffer bbInternalData;

      public Chunk_DS64(Chunk chunkSourceChunk) {
         super(chunkSourceChunk);
      }

      public Chunk_DS64() {
         super();
         int intChunkSizeDiff = 0;
         if (strFileType.equalsIgnoreCase("W64")) {
            intChunkSizeDiff = 16;
         }
         // The data size comes from the last read, with its header included, and is always entered
         // so that the table length below is one less than the map size.
         hashChunkSizes.put("data", lDataChunkSize);

         // Now read through array of chunks, add the >4GB chunk sizes to the hashmap and count them.
         chunkIterator = allChunks.iterator();
         Chunk tempChunk;
         while (chunkIterator.hasNext()) {
            tempChunk = chunkIterator.next();
            if (tempChunk.getckSIZE() > 0xFFFFFFFEL) {
               hashChunkSizes.put(tempChunk.getckID(), tempChunk.getckSIZE());
            }
         }
         int intExtraChunkSizes = hashChunkSizes.size() - 1;

         //Initialise and build local bbInternalData ByteBuffer
         bbInternalData = ByteBuffer.allocate(36 + (intExtraChunkSizes * 3 * 4));
         bbInternalData.order(ByteOrder.LITTLE_ENDIAN);
         bbInternalData.put("ds64".getBytes());
         bbInternalData.putInt(bbInternalData.capacity() - 8);
         bbInternalData.putLong(lCalculatedFileSize - 8);
         // The stored data size is the body length. For W64 sources, the extra 16 header bytes
         // come off as well.
         bbInternalData.putLong(hashChunkSizes.get("data") - 8 - intChunkSizeDiff);
         bbInternalData.putLong((long) getNoOfSamples());
         bbInternalData.putInt(intExtraChunkSizes);			// table length
         if (intExtraChunkSizes > 0) {
            chunkIterator = allChunks.iterator();
            while (chunkIterator.hasNext()) {
               tempChunk = chunkIterator.next();
               if ((tempChunk.getckSIZE() > 0xFFFFFFFEL) && !tempChunk.getckID().equalsIgnoreCase("data")) //We handle the data chunk explicitly above
               {
                  bbInternalData.put(tempChunk.getckID().getBytes());
                  bbInternalData.putLong(tempChunk.getckSIZE() - 8);
               }
            }
         }
         lChunkSize = bbInternalData.capacity();
         lFileOffset = 0;
         intOrder = 0;
         bInMem = true;
         intPriority = 0;
         strChunkID = "ds64";
      }

      public boolean load__from_file() {
         if (lChunkSize > 8192) {
            return false;
         }
         bbInternalData = ByteBuffer.allocate((int) lChunkSize);
         try {
            inChannel.position(lFileOffset);
            inChannel.read(bbInternalData);
            bbInternalData.order(ByteOrder.LITTLE_ENDIAN);
            bbInternalData.flip();
            // Any bytes past the header read by this chunk are not used.
            bbInternalData.limit((int) lChunkSize);

            //
            // 64 bit RIFF size
            //
            bbInternalData.position(8);
            int intLowBytes = bbInternalData.getInt();
            int intHighBytes = bbInternalData.getInt();
            lIndicatedFileSize = ((long) intHighBytes << 32) | (intLowBytes & 0xffffffffL);
            // The RIFF size in ds64 excludes the first 8 bytes of the file.
            lIndicatedFileSize = lIndicatedFileSize + 8;																//The real file size needs 8 bytes added to the size indicator already in the file!
            System.out.println("Found whole file size in DS64 set to " + lIndicatedFileSize);

            //
            // 64 bit data chunk size
            //
            intLowBytes = bbInternalData.getInt();
            intHighBytes = bbInternalData.getInt();
            lDataChunkSize = ((long) intHighBytes << 32) | (intLowBytes & 0xffffffffL);
            lDataChunkSize = lDataChunkSize + 8;																//The real data chunk size needs 8 bytes added to the size indicator already in the file!
            // The data size is entered so that a data chunk whose 32-bit size is 0xFFFFFFFF can
            // find it during the scan.
            hashChunkSizes.put("data", lDataChunkSize);
            System.out.println("Found chunk size in DS64 with ckID of data and size is " + lDataChunkSize);

            //
            // 64 bit sample count
            //
            intLowBytes = bbInternalData.getInt();
            intHighBytes = bbInternalData.getInt();
            lFactSampleCount = ((long) intHighBytes << 32) | (intLowBytes & 0xffffffffL);

            //
            // Extra chunk size table length. Each entry consists of a ckID (four char string) followed by a chunk size (8 bytes).
            //
            int intExtraChunkSizes = bbInternalData.getInt();
            if (intExtraChunkSizes > 0) {
               for (int i = 0; i < intExtraChunkSizes; i++) {

                  //
                  // Chunks other than data chunk,
                  //
                  StringBuilder strTemp = new StringBuilder(4);
                  for (int j = 0; j < 4; j++) {
                     strTemp.append((char) bbInternalData.get());
                  }

                  intLowBytes = bbInternalData.getInt();
                  intHighBytes = bbInternalData.getInt();
                  long lTableChunkSize = ((long) intHighBytes << 32) | (intLowBytes & 0xffffffffL);
                  // Table entries hold body sizes. The 8 byte header is added so that they match
                  // the chunk sizes used everywhere else.
                  lTableChunkSize = lTableChunkSize + 8;	//The real chunk size needs 8 bytes added to the size indicator already in the file!
                  hashChunkSizes.put(strTemp.toString(), lTableChunkSize);
                  System.out.println("Found chunk size in DS64 with ckID of " + strTemp + " and size is " + lTableChunkSize);
               }
            }

         } catch (IOException ex) {
            System.out.println("Exception caused while reading DS64 chunk" + ex);
            return false;
         }
         bInMem = true;
         return true;
      }

      public ByteBuffer getBytes() {
         ByteBuffer bbOutputData = ByteBuffer.allocate((int) lChunkSize);
         bbOutputData.position(0);
         bbInternalData.position(0);
         while (bbOutputData.hasRemaining() && bbInternalData.hasRemaining()) {
            bbOutputData.put(bbInternalData.get());
         }
         bbOutputData.flip();
         return bbOutputData;
      }

      public boolean setBytes(ByteBuffer setBytes, int setPosition) {
         if (setBytes.capacity() + setPosition > bbInternalData.capacity()) {
            return false;
         }
         bbInternalData.position(setPosition);
         int i = 0;
         while (setBytes.hasRemaining() && bbInternalData.hasRemaining()) {
            bbInternalData.put(setBytes.get());
            i++;
         }
         System.out.println("" + i + " bytes written to ds64 chunk at " + setPosition + " chunk data size is " + bbInternalData.capacity());
         return true;
      }

   }
   //</editor-fold>

   /**
    * Builds the 24 byte W64 chunk header (GUID and size) for a chunk.
    *
    * @param setCCCC
    * @param setSize
    * @return
    */
   private ByteBuffer getW64ChunkHeader(String setCCCC, long setSize) {
      // Lower case allows upper case ckIDs such as "LIST" to match these cases. Any other ckID
      // keeps its own case.
      ByteBuffer bbTemp = ByteBuffer.allocate(24);
      bbTemp.order(ByteOrder.LITTLE_ENDIAN);
      switch (setCCCC.toLowerCase()) {
         case "riff":
            bbTemp.putLong(1283404047296391538L);
            bbTemp.putLong(212226600916645L);
            bbTemp.putLong(setSize);
            break;
         case "list":
            bbTemp.putLong(1283404051827091820L);
            bbTemp.putLong(212226600916645L);
            bbTemp.putLong(setSize);
            break;
         case "bext":
            bbTemp.putLong(1284560480361801058L);
            bbTemp.putLong(-8440996603401023092L);
            bbTemp.putLong(setSize);
            break;
         case "wave":
            bbTemp.putLong(1284560480110010743L);
            bbTemp.putLong(-8440996603401023092L);
            bbTemp.putLong(setSize);
            break;
         case "fmt ":
            bbTemp.putLong(1284560478952254822L);
            bbTemp.putLong(-8440996603401023092L);
            bbTemp.putLong(setSize);
            break;
         case "fact":
            bbTemp.putLong(1284560480360423782L);
            bbTemp.putLong(-8440996603401023092L);
            bbTemp.putLong(setSize);
            break;
         case "data":
            bbTemp.putLong(1284560480042770788L);
            bbTemp.putLong(-8440996603401023092L);
            bbTemp.putLong(setSize);
            break;
         case "levl":
            bbTemp.putLong(1284560480227452268L);
            bbTemp.putLong(-8440996603401023092L);
            bbTemp.putLong(setSize);
            break;
         default:
            // An unknown ckID is written as the first 4 bytes of its name, followed by a fixed
            // tail, forming its GUID. The ckID must be at least 4 characters long.
            bbTemp.put(setCCCC.substring(0, 4).getBytes());
            bbTemp.putInt(299085043);
            bbTemp.putLong(-8440996603401023092L);
            bbTemp.putLong(setSize);
            break;
      }
      bbTemp.flip();
      return bbTemp;
   }
   //</editor-fold>
}

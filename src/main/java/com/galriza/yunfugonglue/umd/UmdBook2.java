/*
 * Reads a book file built from '#' tag records and '$' data blocks: open checks a 4-byte magic
 * value, then walks the stream once, collecting metadata into title, author and description,
 * setting mode from flag tags, and storing in tagTable the block ids that later tags name. Each
 * block larger than its header becomes an IndexEntry that records its id, size and file position.
 * Blocks whose role is already known are read during the walk, and the rest can be re-read later
 * through reader.readRange. At end of stream, buildPages turns the content block's id list into
 * block layout (mode 0) or a built text page with chapter offsets (modes 1 and 2). The getters
 * depend on the state that open sets, and close drops it.
 */
package com.galriza.yunfugonglue.umd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galriza.yunfugonglue.book.PriceStamp;

import java.io.DataInputStream;
import java.io.File;
import java.util.Vector;

public final class UmdBook2 implements BookParser {

   /**
    * Ids of '#' records handled by open's switch; 129 to 134 are the tags whose payload is a block
    * id, stored in tagTable rows 0 to 5 in that order, and other code reads those rows by index.
    */
   private final short TAG_TITLE = 2;
   private final short TAG_AUTHOR = 3;
   private final short TAG_DATE = 4;
   private final short TAG_DATE_PART2 = 5;
   private final short TAG_DATE_PART3 = 6;
   private final short TAG_CATEGORY = 7;
   private final short TAG_CONTENT_LENGTH = 11;
   private final short TAG_RESERVED = 12;
   private final short TAG_MODE1_FLAG = 14;
   private final short TAG_MODE2_FLAG = 15;
   private final short TAG_CONTENT_BLOCK = 129;
   private final short TAG_COVER_BLOCK = 130;
   private final short TAG_OFFSETS_BLOCK = 131;
   private final short TAG_TITLES_BLOCK = 132;
   private final short TAG_FIFTH_BLOCK = 133;
   private final short TAG_SIXTH_BLOCK = 134;
   /**
    * Compared with the first four bytes of the file read through readInt; any other value makes
    * open throw.
    */
   private final int MAGIC = -560292983;
   /**
    * A block header is the '$' byte, a 4-byte id and a 4-byte size, so a block's payload starts at
    * offset + 9 and has size - 9 bytes.
    */
   private final byte BLOCK_HEADER_SIZE = 9;
   /**
    * A tag header is '#', two tag bytes, a flags byte and a length byte; the length counts these
    * five, so the payload is length - 5 bytes.
    */
   private final byte TAG_HEADER_SIZE = 5;
   private final byte RESERVED_SIZE = 16;
   /**
    * In mode 0 each listed block gets this blockSize and consecutive start offsets 0, 16384, 32768
    * and so on.
    */
   private final int TEXT_BLOCK_SIZE = 16384;
   String description = " ";
   private String author = " ";
   private BookSource source;
   private CachedFileReader reader;
   /**
    * Entries for blocks larger than their header, in file order; the array is only built when the
    * stream ends.
    */
   private IndexEntry[] blocks;
   /**
    * Content-block payload, read as an int list of block ids; buildPages consumes it and sets it
    * back to null.
    */
   private byte[] textData;
   private PriceStamp[] priceStamps;
   private TextChunk[] pages;
   // Each row: [tag id, block id]
   private int[][] tagTable;
   // Each row: [block id, position in the built text]
   private int[][] blockPositions;
   /**
    * Chapter positions from the offsets block; buildPages rewrites them in place, or rebuilds them
    * from titles in mode 2.
    */
   private int[] offsets;
   private String[] titles;
   private String title;
   /**
    * Set from the content-length tag, halved; modes 1 and 2 overwrite it with the length of the
    * built text.
    */
   private int charCount;
   /**
    * 0 unless a tag 14 or 15 record has a nonzero first payload byte; when both appear, the later
    * one decides.
    */
   private byte mode = 0;

   public UmdBook2() {
      this.pages = new TextChunk[2];
      this.pages[0] = new TextChunk();
      this.pages[1] = new TextChunk();
   }

   /**
    * Scans the block-id column of tagTable and returns the matching role tag, or -1; rows never
    * set hold 0, so a block id of 0 matches row 0.
    */
   private int findTagId(int blockId) {
      int tagId = -1;
      for (int row = 0; row < this.tagTable.length; ++row) {
         if (this.tagTable[row][1] == blockId) {
            tagId = this.tagTable[row][0];
            break;
         }
      }
      return tagId;
   }

   /**
    * Reads exactly four bytes and converts them with ByteUtils.toLittleEndianInt.
    */
   private int readInt(DataInputStream stream) {
      byte[] bytes = this.readBytes(stream, 4);
      return ByteUtils.toLittleEndianInt(bytes);
   }

   private void setOffsets(byte[] data) {
      this.offsets = ByteUtils.toIntArray(data);
   }

   /**
    * Loops because read may return fewer bytes than asked for; at end of stream the partly filled
    * buffer comes back with a zero tail. Returns null when count is zero or less, or not below the
    * file length.
    */
   private byte[] readBytes(DataInputStream stream, int count) {
      if (count > 0 && count < this.reader.getLength()) {
         byte[] buffer = new byte[count];
         int position = 0;
         int read = -1;

         while (count > 0) {
            try {
               read = stream.read(buffer, position, count);
            } catch (Exception e) {
               throw rethrow(e);
            }

            if (read == -1) {
               return buffer;
            }

            position += read;
            count -= read;
         }

         return buffer;
      }

      return null;
   }

   /**
    * Linear search of blocks by id; returns the array position or -1.
    */
   private int findBlockIndex(int blockId) {
      int result = -1;
      int index = 0;

      while (true) {
         if (index >= this.blocks.length) {
            break;
         }

         if (this.blocks[index].index == blockId) {
            result = index;
            break;
         }

         ++index;
      }

      return result;
   }

   /**
    * Splits the data into entries, each a length byte and then that many bytes of 16-bit
    * little-endian chars. For example, [4, 'A', 0, 'B', 0] gives "AB". An odd length drops its
    * last byte, since the char count rounds down, but the next entry still starts length + 1 bytes
    * later. Input that is null or shorter than 2 bytes leaves titles null.
    */
   private void setTitles(byte[] data) {
      String[] result;
      if (data != null && data.length >= 2) {
         Vector entries = new Vector();
         int position = 0;

         // Each entry: one length byte followed by UTF-16LE characters
         while (position < data.length) {
            int length = data[position] & 255;
            // Clamps to the bytes that remain, so a length byte that runs past the end reads no
            // further than the data.
            char[] chars = new char[Math.min(length, data.length - position - 1) / 2];
            int cursor = position + 1;

            for (int charIndex = 0; charIndex < chars.length; ++charIndex) {
               int high = (data[cursor + 1] & 255) << 8;
               int low = data[cursor] & 255;
               chars[charIndex] = (char)(high + low);
               cursor += 2;
            }

            String entry = new String(chars);
            entries.addElement(entry);
            position = position + length + 1;
         }

         result = new String[entries.size()];
         for (int index = entries.size() - 1; index >= 0; --index) {
            result[index] = (String)entries.elementAt(index);
         }
      } else {
         result = null;
      }

      this.titles = result;
   }

   /**
    * Runs from open after blocks is filled. textData is null here when the content-block tag came
    * after the block itself, because findTagId could not match the block during the walk, so the
    * block is read again from the file.
    */
   private void buildPages() {
      try {
         if (this.textData == null) {
            int blockIndex = this.findBlockIndex(this.tagTable[0][1]);
            if (blockIndex >= 0) {
               long start = this.blocks[blockIndex].offset + BLOCK_HEADER_SIZE;
               int length = this.blocks[blockIndex].size - BLOCK_HEADER_SIZE;
               this.textData = this.reader.readRange(start, length);
            } else {
               this.textData = null;
            }

            if (this.textData == null) {
               throw new Exception("获取文本块信息失败。");
            }
         }

         // The content payload is a list of block ids in reading order.
         int[] blockIds = ByteUtils.toIntArray(this.textData);
         String text = "";
         switch (this.mode) {
         case 0: {
            int start = 0;

            // Gives each listed id that exists in blocks the next 16384-byte window; for example,
            // ids [7, 9] get start offsets 0 and 16384. Ids with no matching block take no window.
            for (int idIndex = 0; idIndex < blockIds.length; ++idIndex) {
               int blockIndex = 0;

               while (blockIndex < this.blocks.length) {
                  if (blockIds[idIndex] == this.blocks[blockIndex].index) {
                     this.blocks[blockIndex].blockSize = TEXT_BLOCK_SIZE;
                     this.blocks[blockIndex].startOffset = start;
                     start += TEXT_BLOCK_SIZE;
                     break;
                  }

                  ++blockIndex;
               }
            }

            if (this.offsets == null) {
               this.loadOffsets();
            }

            // Halves every offset in place with integer division, so 101 becomes 50, as the
            // content length was halved when it was read.
            int offsetIndex = this.offsets == null ? -1 : this.offsets.length - 1;

            while (offsetIndex >= 0) {
               this.offsets[offsetIndex] = this.offsets[offsetIndex] / 2;
               --offsetIndex;
            }
            break;
         }
         // Builds a page in which each id takes four spaces, records the position after them in
         // blockPositions, and adds "\tp" after every fourth id or two spaces otherwise. For
         // example, ids 0 to 3 record 4, 10, 16 and 22, and the text ends at length 24.
         case 1: {
            this.pages[0] = new TextChunk();
            this.pages[0].index = this.tagTable[0][1];
            this.pages[0].offset = 0;
            this.blockPositions = new int[blockIds.length][2];
            if (this.offsets == null) {
               this.loadOffsets();
            }

            int offsetIndex = 0;
            int idIndex = 0;

            while (idIndex < blockIds.length) {
               // An offset equal to the current id index is replaced by the text length before
               // that id. Only one offset is consumed per id, so the offsets must be ascending and
               // distinct for all of them to be converted.
               if (this.offsets != null && offsetIndex < this.offsets.length && idIndex == this.offsets[offsetIndex]) {
                  this.offsets[offsetIndex] = text.length();
                  ++offsetIndex;
               }

               text = text + "    ";
               this.blockPositions[idIndex][0] = blockIds[idIndex];
               this.blockPositions[idIndex][1] = text.length();
               if (idIndex % 4 == 3) {
                  text = text + "\tp";
               } else {
                  text = text + "  ";
               }

               ++idIndex;
            }

            this.pages[0].length = text.length();
            this.pages[0].chars = text.toCharArray();
            this.charCount = this.pages[0].chars.length;
            break;
         }
         // Like mode 1, but the chapter title is written before each block, and every block ends
         // with "\tp". With titles ["A", "B"], offsets become 0 and 7, and the block positions are
         // 5 and 12.
         case 2: {
            this.pages[0] = new TextChunk();
            this.pages[0].index = this.tagTable[0][1];
            this.pages[0].offset = 0;
            this.blockPositions = new int[blockIds.length][2];
            // Reads the titles block again when it was not read during the walk.
            if (this.titles == null) {
               int blockIndex = this.findBlockIndex(this.tagTable[3][1]);
               if (blockIndex >= 0) {
                  long start = this.blocks[blockIndex].offset + BLOCK_HEADER_SIZE;
                  int length = this.blocks[blockIndex].size - BLOCK_HEADER_SIZE;
                  byte[] data = this.reader.readRange(start, length);
                  this.setTitles(data);
               }
            }

            if (this.titles != null) {
               // Sized to the titles, which the idIndex < titles.length check below keeps to.
               this.offsets = new int[this.titles.length];
            }

            int idIndex = 0;

            while (idIndex < blockIds.length) {
               if (this.titles != null && idIndex < this.titles.length) {
                  this.offsets[idIndex] = text.length();
                  text = text + this.titles[idIndex];
               }

               text = text + "    ";
               this.blockPositions[idIndex][0] = blockIds[idIndex];
               this.blockPositions[idIndex][1] = text.length();
               text = text + "\tp";
               ++idIndex;
            }

            this.pages[0].length = text.length();
            this.pages[0].chars = text.toCharArray();
            this.charCount = this.pages[0].chars.length;
            break;
         }
         default:
            break;
         }

         // Cleared so that a later call reads the content block from the file again.
         this.textData = null;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Loads the block named in tagTable row 2; offsets stays unchanged when no such block is in
    * blocks.
    */
   private void loadOffsets() {
      int blockIndex = this.findBlockIndex(this.tagTable[2][1]);
      if (blockIndex >= 0) {
         long start = this.blocks[blockIndex].offset + BLOCK_HEADER_SIZE;
         int length = this.blocks[blockIndex].size - BLOCK_HEADER_SIZE;
         byte[] data = this.reader.readRange(start, length);
         this.setOffsets(data);
      }

   }

   @Override
   public final Bitmap getCover() {
      // A cover id of 0 means no cover tag was read, so there is no image to return.
      if (this.tagTable[1][1] != 0) {
         int coverId = this.tagTable[1][1];
         int blockIndex = 0;

         while (true) {
            if (blockIndex >= this.blocks.length) {
               blockIndex = -1;
               break;
            }

            if (this.blocks[blockIndex].index == coverId) {
               break;
            }

            ++blockIndex;
         }

         byte[] data;
         if (blockIndex >= 0) {
            long start = this.blocks[blockIndex].offset + BLOCK_HEADER_SIZE;
            int length = this.blocks[blockIndex].size - BLOCK_HEADER_SIZE;
            data = this.reader.readRange(start, length);
         } else {
            data = null;
         }

         if (data == null) {
            return null;
         }

         // BitmapFactory returns null when the bytes do not decode as an image.
         return BitmapFactory.decodeByteArray(data, 0, data.length);
      }

      return null;
   }

   @Override
   public final boolean open(BookSource bookSource) {
      try {
         // Row order matters: buildPages, loadOffsets and getCover read the block ids at rows 0 to
         // 3 by position.
         this.tagTable = new int[6][2];
         this.tagTable[0][0] = TAG_CONTENT_BLOCK;
         this.tagTable[1][0] = TAG_COVER_BLOCK;
         this.tagTable[2][0] = TAG_OFFSETS_BLOCK;
         this.tagTable[3][0] = TAG_TITLES_BLOCK;
         this.tagTable[4][0] = TAG_FIFTH_BLOCK;
         this.tagTable[5][0] = TAG_SIXTH_BLOCK;
         this.source = bookSource;
         this.reader = new CachedFileReader(this.source.path);
         DataInputStream stream = this.reader.openDataStream();
         if (stream == null) {
            throw new Exception("初始化读取数据失败。");
         }

         if (this.readInt(stream) != MAGIC) {
            throw new Exception("文件不识别。");
         }

         Vector entries = new Vector();
         // Byte offset of the current marker, starting after the 4-byte magic value; it becomes
         // each IndexEntry's offset.
         int position = 4;

         while (true) {
            int marker = stream.read();

            // '#' introduces a tag record
            if (marker == 35) {
               byte[] header = this.readBytes(stream, 2);
               int high = (header[1] & 255) << 8;
               // The two tag bytes are little-endian, with the first byte low.
               short tag = (short)((header[0] & 255) | high);
               byte flags = stream.readByte();
               byte length = stream.readByte();
               // flags and length are signed bytes, so values of 128 or more read as negative and
               // fail here, as do tags of 0x8000 or more; such a record adds only its five header
               // bytes to position.
               if (tag >= 0 && tag <= 65535 && flags >= 0 && flags <= 255 && length >= 0 && length <= 255) {
                  // A length of 9, for example, gives a 4-byte payload.
                  byte[] payload = this.readBytes(stream, length - TAG_HEADER_SIZE);
                  switch (tag) {
                  case TAG_TITLE:
                     this.title = ByteUtils.decodeString(payload);
                     break;
                  case TAG_AUTHOR:
                     this.author = ByteUtils.decodeString(payload);
                     this.description = this.description + "\n作者：" + this.author;
                     break;
                  case TAG_DATE:
                     this.description = this.description + "\n日期：" + ByteUtils.decodeString(payload);
                     break;
                  case TAG_DATE_PART2:
                     this.description = this.description + "-" + ByteUtils.decodeString(payload);
                     break;
                  case TAG_DATE_PART3:
                     this.description = this.description + "-" + ByteUtils.decodeString(payload);
                     break;
                  case TAG_CATEGORY:
                     this.description = this.description + "\n类别：" + ByteUtils.decodeString(payload);
                     break;
                  case TAG_CONTENT_LENGTH:
                     this.charCount = ByteUtils.toLittleEndianInt(payload) / 2;
                     break;
                  case TAG_MODE1_FLAG:
                     if (payload[0] != 0) {
                        this.mode = 1;
                     }
                     break;
                  case TAG_MODE2_FLAG:
                     if (payload[0] != 0) {
                        this.mode = 2;
                     }
                     break;
                  case TAG_CONTENT_BLOCK:
                     this.tagTable[0][1] = ByteUtils.toLittleEndianInt(payload);
                     break;
                  case TAG_COVER_BLOCK: {
                     byte[] coverId = new byte[4];
                     // The cover record's id starts at payload byte 1, so its first byte is
                     // skipped.
                     System.arraycopy(payload, 1, coverId, 0, coverId.length);
                     this.tagTable[1][1] = ByteUtils.toLittleEndianInt(coverId);
                     break;
                  }
                  case TAG_OFFSETS_BLOCK:
                     this.tagTable[2][1] = ByteUtils.toLittleEndianInt(payload);
                     break;
                  case TAG_TITLES_BLOCK:
                     this.tagTable[3][1] = ByteUtils.toLittleEndianInt(payload);
                     break;
                  case TAG_FIFTH_BLOCK:
                     this.tagTable[4][1] = ByteUtils.toLittleEndianInt(payload);
                     break;
                  case TAG_SIXTH_BLOCK:
                     this.tagTable[5][1] = ByteUtils.toLittleEndianInt(payload);
                     break;
                  default:
                     break;
                  }

                  position += length;
                  continue;
               }

               position += TAG_HEADER_SIZE;
               continue;
            }

            // '$' introduces a data block
            if (marker == 36) {
               IndexEntry entry = new IndexEntry();
               entry.index = this.readInt(stream);
               entry.size = this.readInt(stream);
               // Points at the '$' byte, so offset + BLOCK_HEADER_SIZE is the payload start used
               // by the readRange calls.
               entry.offset = position;
               int tagId = this.findTagId(entry.index);
               if (entry.size > BLOCK_HEADER_SIZE) {
                  // Only blocks whose role tag was already seen are read now; other blocks are
                  // skipped, and buildPages, loadOffsets or getCover fetch them later through
                  // readRange.
                  if (tagId > 0) {
                     byte[] data = this.readBytes(stream, entry.size - BLOCK_HEADER_SIZE);
                     switch (tagId) {
                     case TAG_CONTENT_BLOCK:
                        this.textData = data;
                        break;
                     case TAG_OFFSETS_BLOCK:
                        this.setOffsets(data);
                        break;
                     case TAG_TITLES_BLOCK:
                        this.setTitles(data);
                        break;
                     default:
                        break;
                     }
                  } else {
                     stream.skip(entry.size - BLOCK_HEADER_SIZE);
                  }

                  position += entry.size;
                  entries.addElement(entry);
                  continue;
               }

               // Blocks of header size or smaller are left out of blocks.
               position += BLOCK_HEADER_SIZE;
               continue;
            }

            // End of stream: blocks must exist before buildPages, which looks blocks up by id.
            if (marker == -1) {
               try {
                  stream.close();
               } catch (Exception ignored) {
               }

               this.blocks = new IndexEntry[entries.size()];

               for (int index = entries.size() - 1; index >= 0; --index) {
                  this.blocks[index] = (IndexEntry)entries.elementAt(index);
               }

               this.buildPages();
               this.description = this.description + "\n ";
               if (this.tagTable[1][1] != 0) {
                  // Appends the cover block id after a fixed prefix.
                  this.description = this.description + "\tpFF0140" + this.tagTable[1][1];
               }

               return false;
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public final void close() {
      if (this.reader != null) {
         this.reader.close();
         this.reader = null;
      }

      this.blocks = null;
      this.pages = null;
      this.priceStamps = null;
      this.titles = null;
      this.offsets = null;
      this.tagTable = null;
      this.blockPositions = null;
   }

   @Override
   public final String getDescription() {
      return this.description;
   }

   /**
    * Falls back to the file name, without a ".umd" suffix of any case, and caches it;
    * "/books/Tale.UMD" gives "Tale".
    */
   @Override
   public final String getTitle() {
      if (this.title == null || this.title.length() <= 0) {
         String path = this.source.path;
         int separator = this.source.path.lastIndexOf(File.separatorChar);
         this.title = path.substring(separator + 1);
         if (this.title.toLowerCase().endsWith(".umd")) {
            this.title = this.title.substring(0, this.title.length() - 4);
         }
      }

      return this.title;
   }

   @Override
   public final String getAuthor() {
      return this.author;
   }

   /**
    * Returns mode: 0, or 1 or 2 from the flag tags.
    */
   @Override
   public final int getChapterFlag() {
      return this.mode;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

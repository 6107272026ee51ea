/*
 * Holds all state, statically, for a screen that reads link settings from the MIDlet's application
 * properties, loads its art, bitmap font and strings from one packed resource, and paints a
 * loading bar, one item page or a message strip. loadUrl and loadUrlGroup fill urls, itemIndices
 * and the list arrays, and loadStage, called with stages 0 to 13 in order, fills images, glyphs
 * and strings and then closes the resource. selectItem picks the item at
 * itemIndices[selectedIndex], sets its soft keys and label, and lets layoutItem size the label
 * box; paint then draws according to screenState. The parse cursor currentPos is shared by s2, b1
 * and decodeImage, and measureOnly and glyphSet are one-shot settings that the next pass call uses
 * up.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuScreen {

	/**
	 * When set, URLs come out of packed "id=value;" properties through extractParam; otherwise
	 * each comes from its own URL- property.
	 */
	static boolean hasUrlTemplate;
	static String urlTemplate;
	static MIDlet midlet;
	
	static int selectedIndex;
	
	static String igpVersion;
	// array of urls
	static String[] urls;
	// indices of available items
	static int[] itemIndices;
	/**
	 * Per list group (0 and 1, shown as item types 4 and 5): packed usable URLs, the param slot of
	 * each, string ids by slot, and how many usable URLs there are.
	 */
	static String[][]  listUrls;
	static int[][] listParamIndices;
	static int [][] listTextIds;
	static int[] listSizes;
	/**
	 * cursor and scrollStart are absolute row numbers in the current list; visibleRows is set by
	 * paint from the free height.
	 */
	static int itemCount, listIndex, itemType, listSize, visibleRows, scrollStart, cursor;

	// ui-dependent variables
	static boolean hasEntries, isList, orangeMode, leftArrowActive, rightArrowActive;
	private static boolean hasLabel;
	/**
	 * Bit 1 shows icons[5] and bit 2 shows icons[4] in the soft-key corners.
	 */
	private static byte softKeyFlags;
	private static int boxWidth, boxHeight, boxX, boxY, textWidth, textHeight, currentTextIndex, labelIndex, highlightColor;
	
	static int 	headerCount;									// количество элементов в хидере ресурса
    private static boolean  measureOnly;                          // если true, то pass() только вычисляет размеры текста

	// global objects and vars
	static int 		screenState;                                 			// внутреннее состояние экрана, в котором мы находимся в момент paint()
	/**
	 * All images come from the packed resource in loadStage; cornerIcon and the title at slot 7
	 * exist only in orangeMode.
	 */
	private static Image 	operatorImage, categoryImage, icons[], cornerIcon;
	private static Image titleImages[], listIcons[][];
	static int lineWidths[];
	private static byte resource[][];
	private static Image charGlyphs[];
	/**
	 * Indexed by character code: glyph x and y in the sheet, then width and height, each an
	 * unsigned byte.
	 */
	private static byte charMetrics[][];
	/**
	 * currentPos is the read cursor into whichever byte array is being parsed; offsets holds
	 * offsetCount entry boundaries of the open resource.
	 */
	private static int currentPos, lineHeight, offsets[], offsetCount;
	static int glyphSet, progress, progressMax, frameTicks;
	private static short stringOffsets[];
	private static String strings[];
	static String statusText, message, operatorUrl;

	private static String resourceName;
	private static int reservedS = 0, reservedT = 0;

	/**
	 * Property name prefixes for list groups 0 and 1, looked up by loadUrlGroup with the group
	 * index.
	 */
	private static String urlParams[] = new String[] {"URL-WN", "URL-BS", "URL"};
	
	/**
	 * Reads the resource header: a 2-byte little-endian count, then count 4-byte little-endian
	 * offsets relative to the data that follows, so entry i spans offsets[i] to offsets[i + 1] and
	 * there are count - 1 entries. Any failure, including a missing resource, is caught and
	 * returns false.
	 */
	static boolean loadResource( String name, boolean cacheEntries) {
        // Clearing first means a failed load leaves no stale offsets or cache behind, so readEntry
        // then returns null.
        closeResource();                                                                                                // сброс перед загрузкой
        resourceName = name;

        try {
            System.gc();
            InputStream is = "a".getClass().getResourceAsStream(name);
            System.gc();
            // Example: header bytes 0x0C 0x00 give 12 offsets, that is 11 entries.
            offsets = new int[offsetCount = (is.read() & 0xFF) + ((is.read() & 0xFF) << 8)];

            for (int i = 0; i < offsetCount; ++i) {                                                        // читаем массив оффсетов ресурса
                offsets[i]  = (is.read() & 0xFF);
                offsets[i] += (is.read() & 0xFF) << 8;
                offsets[i] += (is.read() & 0xFF) << 16;
                offsets[i] += (is.read() & 0xFF) << 24;
            }

            if (cacheEntries) {                                                                              // читаем весь ресурс в кеш
                resource = new byte[offsetCount][];
                // Entries are read back to back without skipping, which matches the data only when
                // entry 0 starts at offset 0 and entries are contiguous; empty entries stay null.
                for (int i = 0; i < offsetCount - 1; ++i) {
                    int size = offsets[i + 1] - offsets[i];
                    if (size > 0) {
                        resource[i] = new byte[size];
                        new DataInputStream(is).readFully(resource[i]);
                    }
                }
            }
            is.close();
            is = null;
            System.gc();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    static void closeResource() {
        resourceName = null;
        offsets = null;
        resource = null;
        offsetCount = 0;
        System.gc();
    }

    /**
     * Valid indices run 0 to offsetCount - 2; anything else, or an empty entry, gives null. With a
     * cache the stored array itself is returned, so a caller that changes it changes the cache.
     */
    private static byte[] readEntry(int offsetIndex, boolean rawOffset) {
        if (offsetIndex >= 0 && offsetIndex < offsetCount - 1) {
            int size = offsets[offsetIndex + 1] - offsets[offsetIndex];
            if (size == 0) {
                return null;
            }
            if (resource != null) {
                return resource[offsetIndex];
            }

            byte buf[] = null;
            try {
                InputStream is = null;
                is = "a".getClass().getResourceAsStream(resourceName);
                // Skips the 2-byte count and the 4-byte offsets to reach the entry, which is why
                // the data offsets are relative.
                is.skip(2 + 4 * offsetCount + offsets[offsetIndex]);
                buf = new byte[size];
                new DataInputStream(is).readFully(buf);
                is.close();
                is = null;
            } catch (Exception e) {
            }
            System.gc();
            return buf;
        }
        return null;
    }

    /**
     * Reads an unsigned 16-bit little-endian value at currentPos and advances it by 2; bytes 0x34
     * 0x12 give 0x1234.
     */
    private static int s2(byte a[]) {
        return (a[currentPos++] & 0xFF) + ((a[currentPos++] & 0xFF) << 8);
    }

    private static byte b1(byte a[]) {
        return a[currentPos++];
    }

    /**
     * Images in an entry are stored as a 2-byte length followed by that many image bytes, so
     * repeated calls walk through consecutive images.
     */
    private static Image decodeImage(byte a[]) {
        int size = s2(a);
        Image i = Image.createImage(a, currentPos, size);
        currentPos += size;
        return i;
    }

    /**
     * Returns the index of the first byte of a 4-character chunk type found from offs1 up to offs2
     * - 4, or -1.
     */
    private static int tpos(byte a[], int offs1, int offs2, String tag) {
        for (int i = offs1; i < offs2 - 4; i++) {
            if ((a[i] & 0xFF) == tag.charAt(0)
             && (a[i + 1] & 0xFF) == tag.charAt(1)
             && (a[i + 2] & 0xFF) == tag.charAt(2)
             && (a[i + 3] & 0xFF) == tag.charAt(3)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Treats a[2..] as a PNG of offs2 bytes and, on the first palette colour equal to color1 that
     * is not fully transparent, builds an image with that entry set to color2. Returns null when
     * PLTE or tRNS is absent or no entry matches.
     */
    private static Image recolorImage(byte a[], int offs1, int offs2, int color1, int color2) {
        Image i = null;
        
        int plte = tpos(a, 2, offs2, "PLTE");
        int trns = tpos(a, 2, offs2, "tRNS");
        if(plte > 0 && trns > 0){
        	// The 4 bytes before the type are the big-endian chunk length, here the palette size
        	// in bytes, 3 per colour.
        	int size = (a[plte - 4] << 24 & 0xFF000000) + (a[plte - 3] << 16 & 0x00FF0000) + (a[plte - 2] << 8 & 0x0000FF00) + (a[plte - 1] & 0x000000FF);
        	// tRNS may be shorter than the palette: the entries past its end are opaque.
        	int trnsSize = readBE(a, trns - 4, 4);
        	for(int j = 0; j < size / 3; j++) {
        		// tRNS data starts 4 bytes after its type, one alpha byte per palette index; alpha
        		// 0 entries are skipped.
        		if ((j >= trnsSize || a[trns + 4 + j] != 0) && (a[plte + 4 + 3 * j] & 0xFF)   == ((color1 & 0x00FF0000)>>16 & 0xFF)
                                         && (a[plte + 4 + 3 * j + 1] & 0xFF) == ((color1 & 0x0000FF00)>>8  & 0xFF)
                                         && (a[plte + 4 + 3 * j + 2] & 0xFF) == ((color1 & 0x000000FF)     & 0xFF)) {
        			// The old colour is kept so the shared buffer can be put back after the image
        			// is built.
        			int oldColor = readBE(a, plte + 4 + 3 * j, 3);
        			writeBE(a, plte + 4 + 3 * j, 3, color2);

        			// The chunk type plus its data is what the PNG CRC covers, hence size + 4
        			// bytes from the type.
        			byte plteChunk[] = new byte[size + 4];
        			System.arraycopy(a, plte, plteChunk, 0, size + 4);
                    long crc[] = new long[256], crcBuf = 0xFFFFFFFFL;
                    // Builds the table for the standard CRC-32 with the reflected polynomial
                    // 0xEDB88320, as PNG uses.
                    for (int k = 0; k < 256; k++) {
                        long tmp = k; 
                        for (int n = 0; n < 8; n++) {
                            if ((tmp & 1L) ==  1L) {
                            	tmp = 0xEDB88320L ^ (tmp >> 1); 
                            } else { 
                            	tmp >>= 1;
                            }
                        }
                        crc[k] = tmp;
                    }
                    for (int k = 0; k < plteChunk.length; k++) {
                        crcBuf = crc[(int) (crcBuf ^ plteChunk[k]) & 0xFF] ^ (crcBuf >> 8);
                    }
                    crcBuf = (crcBuf ^ 0xFFFFFFFFL);

                    // The CRC follows the chunk data; it must match the changed palette or the
                    // image may be refused.
                    int oldCrc = readBE(a, plte + 4 + size, 4);
                    writeBE(a, plte + 4 + size, 4, (int)crcBuf);

        			System.gc();
        			// Built from the patched bytes before they are restored, since the buffer may
        			// be the cached entry that later stages read again.
        			i = Image.createImage(a, 2, offs2);
        			writeBE(a,  plte + 4 + 3 * j, 3, oldColor);
        			writeBE(a,  plte + 4 + size, 4, oldCrc);
        			
        			break;
        		}
        	}
        }
        
        return i;
    }

    /**
     * Writes the low n bytes of v big-endian; writeBE(a, o, 3, 0x0000598B) stores 00 59 8B.
     */
    private static void writeBE(byte buffer[], int offset, int n, int v) {
    	for(int i = n - 1; i >= 0; i--){
            buffer[offset + n - 1 - i] = (byte)((v & (0xFF << (i << 3))) >> (i << 3));
        }
    }
    
    /**
     * Reads n bytes big-endian into an int; the mask per byte stops sign extension of negative
     * bytes.
     */
    private static int readBE(byte buffer[], int offset, int n) {
    	int data = 0x00000000;
    	for(int i = n - 1; i >= 0; i--){
            data += buffer[offset + n - 1 - i] << (i << 3) & (0xFF << (i << 3));
        }

    	return data;
    }
    
	
	private static void pass(int val, Graphics gc, int xOrg, int yOrg, int align) {
		pass(strings[val], gc, xOrg, yOrg, align);
	}
	
	
    /**
     * Draws text with the bitmap font, with '\n' starting a new line and char 0 followed by a
     * glyph-set number. A first pass measures each line into lineWidths and sets textWidth and
     * textHeight; a second pass draws. lineWidths must hold at least MAX_LINES + 1 entries, and
     * every drawn character must have a row in charMetrics.
     */
    private static void pass(String text, Graphics gc, int xOrg, int yOrg, int align) {        // отрисовка строк с поддержкой выравнивания
	// After 10 line breaks, further '\n' characters are treated as glyphs.
	final int MAX_LINES = 10;
	int textIndex = 0;    // позиция в строке
	int lines = 0;        // число строк
	lineWidths[0] = 0;
	textWidth = 0;

		// Example: "AB\nC" with advances A 6, B 7, C 5 gives lineWidths 13 and 5, textWidth 13 and
		// textHeight 2 * lineHeight.
		for (textIndex = 0; textIndex < text.length(); ++textIndex) {                                       // ищем длину самой длинной строки
		final char ch = text.charAt(textIndex);
			if (ch == '\n' && lines < MAX_LINES) {
					lineWidths[lines] = lineWidths[lines];
					if (lineWidths[lines] > textWidth) {
						textWidth = lineWidths[lines];
					}
					lineWidths[++lines] = 0;
			} else {
					switch (ch) {
						case 0:
							break;
						case 1:
							break;
						default:
							// Width adds the advance in metrics byte 2; chars 0 and 1 add nothing.
							lineWidths[lines] += charMetrics[ch][2];
					}
			}
		}
			lineWidths[lines] = lineWidths[lines];
			if (lineWidths[lines] > textWidth) {
				textWidth = lineWidths[lines];
			}

		textHeight = (lines + 1) * lineHeight;

		// With measureOnly set, only the sizes are computed and the flag is cleared, so gc may
		// be null for that call. Each measuring call must set the flag again.
		if (measureOnly) {
			measureOnly = false;
			return;
		}
		
		int y = yOrg;
		int line = 0;

			// These bits are the Graphics anchors: BOTTOM and VCENTER place the whole block,
			// RIGHT and HCENTER place each line.
			if ((align & Graphics.BOTTOM) != 0) {
				y -= textHeight;
			} else if ((align & Graphics.VCENTER) != 0) {
				y -= (textHeight >> 1);
			}

		// x is reset per line from xOrg and the line's measured width, so RIGHT ends each line at
		// xOrg and HCENTER centres it.
		int x = xOrg, glyphWidth = 0, glyphHeight = 0;
		boolean atLineStart = true;

	    for (textIndex = 0; textIndex < text.length(); ++textIndex) {
		final char ch = text.charAt(textIndex);

			if (atLineStart) {
				x = xOrg
				+ ((align & Graphics.RIGHT) != 0 ? -lineWidths[line]
				: (align & Graphics.HCENTER) != 0 ? -(lineWidths[line] >> 1) : 0);
				atLineStart = false;
			}

			if (ch == 0) {
				// следующий символ задаёт номер изображения шрифта
				if (textIndex < text.length() - 1) {
					// The char after 0 selects charGlyphs[glyphSet]; if 0 is the last char it is
					// ignored.
					glyphSet = text.charAt(++textIndex);
				}
			} else if (ch == '\n' && line < MAX_LINES) {
				y += lineHeight;
				++line;
				atLineStart = true;
			} else {
				glyphWidth = charMetrics[ch][2] & 255;
				glyphHeight = charMetrics[ch][3] & 255;
				// The glyph sheet is drawn whole, shifted so the glyph's cell lands at x,y, and
				// the clip keeps only that cell visible.
				gc.setClip(x, y, glyphWidth, glyphHeight);
				gc.setClip(x, y, glyphWidth, glyphHeight);

				gc.drawImage(charGlyphs[glyphSet], x
				- (charMetrics[ch][0] & 255), y - (charMetrics[ch][1] & 255),
				Graphics.LEFT | Graphics.TOP);
				// Advance uses the unsigned width byte, the same value used as the clip width.
				x += charMetrics[ch][2] & 0xFF;
			}
		}

	// Restores the full-screen clip and glyph set 0, so glyphSet = 1 set by a caller lasts for
	// one call only.
	gc.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	glyphSet = 0;
    }

    /**
     * rejectBits is a bit set, applied case-insensitively after trimming. Bit 1 rejects null and empty,
     * bit 2 rejects "DEL", and bit 4 rejects "NO" and "0". Without bit 1, null counts as usable.
     */
    static boolean isUsable(String value, int rejectBits) {
        if(value == null) return (rejectBits & 1) == 0;

		// Example: " no " with rejectBits 7 trims to "no", matches NO and is rejected; "DEL" with
		// bits 1 and 4 only is usable.
		value = value.trim();

		if(((rejectBits & 1) != 0 && value.length() == 0)						// only NOT_EMPTY
		|| ((rejectBits & 2) != 0 && value.toUpperCase().compareTo("DEL") == 0)	// can be DEL
		|| ((rejectBits & 4) != 0 && (value.toUpperCase().compareTo("NO") == 0 || value.toUpperCase().compareTo("0") == 0 ))){ // can be NO
			return false;
		}

        return true;
    }

    
    /**
     * Finds "id=" in base and takes the value up to the next ';' or the end, trimmed. An empty,
     * "0" or "NO" value gives ""; "DEL", or id "OP", gives the value as is; any other value
     * replaces the first "XXXX" in template. Example: base "A=12;B=NO", id "A", template
     * "pre-XXXX-post" gives "pre-12-post", and id "B" gives "".
     */
    static String extractParam(String base, String id, String template) {
    	String result = "";

    	try{
    		if(template == null || base == null || id == null){
    			return result;
    		}
        	
        	template = template.trim();
        	int start = base.indexOf(id + "=");
        	
        	// A missing id or a blank template leaves the result empty.
        	if(start >= 0 && template.length() > 0){
        		start = start + id.length() + 1;
            	int end = base.indexOf(";", start);
            	if(end < 0){
        			end = base.length();
        		}
            	
            	result = base.substring(start, end);
    			result = result.trim();
    				
        		if(result.length() == 0 || result.compareTo("0") == 0 || result.toUpperCase().compareTo("NO") == 0){
	    			result = "";
        		}else if(result.toUpperCase().compareTo("DEL") == 0 || id.compareTo("OP") == 0){
        		}else{
        			// A template without "XXXX" makes substring throw, and the catch returns "".
        			int markerPos = template.indexOf("XXXX");
        			result = template.substring(0, markerPos) + result + template.substring(markerPos + "XXXX".length());
        		}
        	}
    	}catch(Exception e){
    		result = "";
    	}
        
        return result;
    }
    
    
	/**
	 * Stores the URL for item slot index and, if isUsable rejects neither null, blank, DEL, NO nor
	 * 0, appends index to itemIndices, so items appear in the order of these calls. Any exception
	 * leaves the slot's value as set so far and the item out of the list.
	 */
	static void loadUrl(int index, String param, int iid, String property, String template) {
        try {
        	// With a template, property holds packed "param=value" pairs; without one, the URL is
        	// read from the property "URL-" + param.
        	if(hasUrlTemplate){
        		urls[index] = extractParam(midlet.getAppProperty(property), param, template);
        	}else{
        		urls[index] = midlet.getAppProperty("URL-" + param);
        	}

        	if (isUsable(urls[index], 7)) {
        		itemIndices[itemCount++] = index;
        		if (urls[index].toUpperCase().compareTo("NO") == 0 || urls[index].toUpperCase().compareTo("0") == 0) {
					urls[index] = "";
				}
        	}
        } catch (Exception e) { }
    }

    /**
     * Fills the five slots of group index. listUrls and listParamIndices are packed in order of
     * usable values, and listParamIndices gives the param position of each. listTextIds is indexed by
     * param position and holds string index start + l. The arrays are allocated before the
     * orangeMode check, so they exist even in orangeMode. pageType is listed only if at least one value
     * is usable.
     */
    static void loadUrlGroup(int index, String params[], int pageType, int group, int start, String listProperty) {
        // params may have at most 5 entries; a sixth throws in the loop and is skipped by the
        // catch.
        listUrls[index] = new String[5];    // массив ссылок
        listParamIndices[index] = new int[5];    // соответствие текстов ссылкам
        listTextIds[index] = new int[5];    // соответствие текстов ссылкам (assigned ids)
        int count = 0;    // counter for subarrays indices

        if(orangeMode){
        	return;
        }

        String rowTemplate = "";
        if(hasUrlTemplate){
        	try{
        		// listProperty names a property and is replaced here by that property's value.
        		listProperty = midlet.getAppProperty(listProperty);
        		rowTemplate = urlTemplate;
        	}catch(Exception e){}
        }

        // Example without a template, index 0: slot 2 reads property "URL-WN-" + params[2], and
        // slot 4 reads "URL-WN".
        for (int l = 0; l < params.length; l++) {
            try {
            	String rowUrl = "";
            	// Slot 4 comes from the group's own URL property. With a URL template it comes
            	// instead from IGP-CATEGORIES, and only when operatorUrl is set.
            	if(l == 4){
            		if(!hasUrlTemplate){
            			rowUrl = midlet.getAppProperty(urlParams[index]);
            		}else{
            			// A null operatorUrl throws here and the catch leaves slot 4 out.
            			if(operatorUrl.length() > 0){
            				rowUrl = extractParam(midlet.getAppProperty("IGP-CATEGORIES"), params[l], operatorUrl + "&ctg=XXXX");
            			}
            		}
            	}else{
	            	if(hasUrlTemplate){
	                    rowUrl = extractParam(listProperty, params[l], rowTemplate);
	            	}else{
	            		rowUrl = midlet.getAppProperty(urlParams[index] + "-" + params[l]);
	            	}
            	}
                if (isUsable(rowUrl, 7)) {
                	listUrls[index][count] = rowUrl;
                	listParamIndices[index][count++] = l;
                	// Text ids stay indexed by slot, while URLs are packed; paint maps a row to
                	// its slot through listParamIndices first.
                	listTextIds[index][l] = start + l;
                }
            } catch (Exception e) { }
        }

        // The group's page type joins itemIndices after any items appended before this call.
        if (count > 0) {
        	itemIndices[itemCount++] = pageType;
            listSizes[index] = count;
        }
    }

    /**
     * Performs one loading step so loading can be spread over several calls, for example with a
     * progress bar. Stages rely on earlier ones: 1 opens the resource used by 2 to 12, 0 allocates
     * the image arrays, and 4 loads icons[6] and icons[7] that later stages copy. currentPos is
     * reset so each stage parses its entry from byte 0.
     */
    static void loadStage(int stage) {
	currentPos = 0;
	int count = 0;

	int tmp = 0;
	int i = 0;

	// Stages 5, 6 and 7 fall to the default case and load titleImages[0], [1] and [2] from entries
	// 3, 4 and 5.
	int index = stage - 5;
	int group = 0;
	int recordCount = 0;
	tmp = stage - 5;
		// Stages 6 to 12 first set titleImages[stage - 5] to icons[6]. Stages 6 and 7 then replace
		// it, and titleImages[7] keeps it outside orangeMode.
		if(tmp > 0 && stage < 13){
			titleImages[tmp] = icons[6];
		}
		
		switch(stage){
	
			case 0:
				icons = new Image[8];
				titleImages = new Image[8];

				listIcons = new Image[2][];
				listIcons[0] = new Image[5];
				listIcons[1] = new Image[5];
				break;

		case 1:
                    // Caching means every later readEntry returns the stored array instead of
                    // reopening the stream.
                    loadResource("/dataIGP", true);
                    break;
                    
		case 2:
	            // Entry 0 starts with headerCount length-prefixed blocks that are skipped, then a
	            // 2-byte field that is not used, the byte count of the string data, the data,
	            // another unused 2-byte field, and the count of string end offsets.
	            byte header[] = readEntry(0, false);

	            for (i = 0; i < headerCount; ++i) {
	                count = s2(header);
	                currentPos += count;
	            }

	            s2(header);
	            strings = new String[s2(header)];        		// всего байтов в массиве стрингов
	            byte b[] = new byte[strings.length];
	            System.arraycopy(header, currentPos, b, 0, b.length);
	            currentPos += strings.length;
	            s2(header);
	            stringOffsets = new short[header[currentPos++] & 0xFF | (header[currentPos++] & 0xFF) << 8];

	            // Only count - 1 offsets are stored; the last end is set to the data length.
	            for (i = 0; i < stringOffsets.length - 1; i++) {
	                stringOffsets[i] = (short) ((header[currentPos++] & 0xFF) + ((header[currentPos++] & 0xFF) << 8));
	            }

	            stringOffsets[stringOffsets.length - 1] = (short) strings.length;

	            // String i runs from the previous end offset up to one byte before its own end.
	            // Example: ends 4 and 9 give string 0 as bytes 0 to 2 and string 1 as bytes 4 to
	            // 7. A one-byte span leaves the string null.
	            for (i = 0; i < stringOffsets.length; i++) {
	                final int stringOffset = i == 0 ? 0 : stringOffsets[i - 1] & 0xFFFF;
	                if (((stringOffsets[i] & 0xFFFF) - stringOffset - 1) == 0) {
	                    continue;
	                }

	                int size = ((stringOffsets[i] & 0xFFFF) - stringOffset - 1);
	                
	                try{
		                StringBuffer sb = new StringBuffer(size / 2 + 2);
		                for(int j = stringOffset; j < stringOffset + size;){
		                    // Decodes UTF-8 of one to three bytes; C3 89 gives ((0x03 << 6) |
		                    // 0x09) = 0xC9. A malformed sequence throws and leaves that string
		                    // null.
		                    if((b[j] & 0x80) == 0x00){    			// 1-byte sequence
		                        sb.append((char)(b[j++] & 0xFF));
		                    }else if((b[j] & 0xE0) == 0xC0){		// 2-byte sequence
		                        if(j+1 < stringOffset + size && (b[j+1] & 0xC0) == 0x80){
		                            sb.append((char)(((b[j++] & 0x1F) << 6) | (b[j++] & 0x3F)));
		                        }else{
		                            throw new Exception();
		                        }
		                    }else if((b[j] & 0xF0) == 0xE0){		// 3-byte sequence
		                        if(j+2 < stringOffset + size && (b[j+1] & 0xC0) == 0x80 && (b[j+2] & 0xC0) == 0x80){
		                            sb.append((char)(((b[j++] & 0x0F) << 12) | ((b[j++] & 0x3F) << 6) | (b[j++] & 0x3F)));
		                        }else{
		                            throw new Exception();
		                        }
		                    }else{
		                        throw new Exception();
		                    }
		                }
		                // Upper-casing means the font only needs metrics for upper-case
		                // characters.
		                strings[i] = sb.toString().toUpperCase();
		                sb = null;
	                }catch(Exception e){
	                }
	            }
	            break;

            case 3:
            	charGlyphs = new Image[2];
            	// Entry 1 holds the glyph sheet image, prefixed by its 2-byte length, then the
            	// metric table.
            	b = readEntry(1, false);
                tmp = s2(b);
                // The length is read again by decodeImage, so the cursor goes back to 0;
                // recolorImage does not move currentPos, so the metric table is read next.
                currentPos = 0;

                charGlyphs[0] = decodeImage(b);
                // Sheet 1 is sheet 0 with black swapped for red in the palette; glyphSet 1 selects
                // it.
                charGlyphs[1] = recolorImage(b, 2, tmp, 0x00000000, 0x00FF0000);

                // Each record is 6 bytes: a 2-byte character code and 4 metric bytes; the next
                // field is the highest code, so the table has one more row than it.
                recordCount = s2(b) / 6;
                charMetrics = new byte[s2(b) + 1][4];

                for (i = 0; i < recordCount; i++) {
                    tmp = s2(b) & 65535;
                    charMetrics[tmp][0] = b1(b);    // place_x
                    charMetrics[tmp][1] = b1(b);    // place_y
                    charMetrics[tmp][2] = b1(b);    // sizex
                    charMetrics[tmp][3] = b1(b);    // sizey

                    // The space character's height sets lineHeight for all text.
                    if (tmp == 32) {
                        lineHeight = charMetrics[tmp][3] & 0xFF;
                    }
                }
                break;

            case 4:
            	b = readEntry(2, false);

                // Entry 2 holds eight consecutive images: arrow icons in 0 to 3, soft-key icons in
                // 4 and 5, a default title in 6 and the last list icon in 7.
                for (tmp = 0; tmp < 8; tmp++) {
                    icons[tmp] = decodeImage(b);
                }
                break;

            case 8:
            case 11:
            	b = readEntry(6, false);
            	// Both stages read entry 6: stage 8 as the category image and stage 11 recoloured
            	// from 0x00FF3300 to 0x0000598B as the operator image.
            	if (stage == 11) {
        			operatorImage = recolorImage(b, 2, b.length - 2, 0x00FF3300, 0x0000598B);
                }
            	if (stage == 8) {
        			categoryImage = decodeImage(b);
                }
            	break;

            case 9:
                tmp = 7;
                recordCount = 4;
            // Stage 9 falls through with entry 7 for group 0; stage 10 uses entry 8 for group 1.
            case 10:
            	if (stage == 10) {
                    tmp = 8;
                    recordCount = 4;
                    group = 1;
                }

                b = readEntry(tmp, false);

                for (i = 0; i < recordCount; i++) {
                    listIcons[group][i] = decodeImage(b);
                }
                // After the loop i is 4, so slot 4 of each group shares icons[7].
                listIcons[group][i] = icons[7];
                break;

            case 12:
            	if (orangeMode) {
                    b = readEntry(10, false);
                    titleImages[7] = decodeImage(b);
                    cornerIcon = decodeImage(b);
        		}
                break;

            case 13:
               	closeResource();
               	break;

           default:
            // Loads one image from entry 3 + index into titleImages[index]; only stages 5, 6 and 7
            // reach this case.
            titleImages[index] = decodeImage(readEntry(3 + index, false));
			}
       }


	/**
	 * Without baseDataToo, only per-screen images are released and the arrays are kept. With it,
	 * glyphs, icons, strings and the arrays go too. listIcons must not be null here.
	 */
	static void unload(boolean baseDataToo) {

		if(baseDataToo){
	               charGlyphs = null;
	               charMetrics = null;
	               for(int i = 0; i < 8; i++){
	                   icons[i] = null;
	               }
	               icons = null;
		}

	    	for(int i = 0; i < 8; i++){
	    		titleImages[i] = null;
	    	}
	    	if(baseDataToo){
	    		titleImages = null;
	    		cornerIcon = null;
	    	}

	        categoryImage = null;
	        operatorImage = null;

	        // Icon slots are cleared one by one, so the arrays themselves stay for the next screen
	        // unless baseDataToo.
	        for (int x = 0; x < listIcons.length; x++) {
	        	if(listIcons[x] != null){
	                for (int j = 0; j < listIcons[x].length; j++) {
	                	listIcons[x][j] = null;
	                }
	        	}
	        }
	        if(baseDataToo){
	        	listIcons = null;
	        }

	        if(baseDataToo){
	            stringOffsets = null;
	            strings = null;
	        	lineWidths = null;
	        	statusText = null;
	        }

	        System.gc();
   }


	 /**
	  * itemState becomes screenState; only state 1 lays out the label box here.
	  */
	 static void selectItem(int itemState) {

			screenState = itemState;	// 1 - item state
			// itemType is the url slot or page type stored by loadUrl or loadUrlGroup; 4 and 5 are
			// list groups 0 and 1.
			itemType = itemIndices[selectedIndex];
			softKeyFlags = 0;
			currentTextIndex = itemType;
			cursor = 0;
			listSize = 0;
			scrollStart = 0;
			isList = false;
			// The label is shown only for a stored, non-empty URL other than "DEL"; type 6 shows
			// it whatever the URL.
			hasLabel = urls[itemType] != null && urls[itemType].length() > 0 && urls[itemType].compareTo("DEL") != 0;
			highlightColor = 0x00FF0000;
				
			if(itemType == 4){
				listIndex = 0;
				isList = true;
			}
			if(itemType == 5){
				listIndex = 1;
				isList = true;
			}
			if(itemType == 6){
				hasLabel = true;
			}

			if(isList){
				listSize = listSizes[listIndex];
			}

			// The action soft key appears only when there is a label or a list; the other soft key
			// always appears.
			if(hasLabel || isList){
				softKeyFlags |= 1;
			}

			softKeyFlags |= 2;

			// String 9 labels types 0 to 2, string 8 the rest; layoutItem measures the chosen one.
			labelIndex = 8;
			if(itemType < 3){
				labelIndex = 9;
			}
			
			if(screenState == 1){
				layoutItem();
			}
		}
		
	
		/**
		 * Measures the label with a null gc via measureOnly and adds 2 px on each side. Example:
		 * a 176 px wide screen and 60 px of text give a 64 px box at x 56. The box sits 10 px
		 * above the bottom edge, is vertically centred for types below 3, and for type 7 sits at
		 * height - boxHeight - 50.
		 */
		public static void layoutItem(){
			measureOnly = true;
			pass(labelIndex, null, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
			boxWidth = textWidth + 4;
			boxHeight = textHeight;
			boxX = (GameCanvas.width >> 1) - boxWidth / 2;
			boxY = GameCanvas.height - boxHeight - 10;
			
			if(itemType < 3){
				boxY = (GameCanvas.height >> 1) - boxHeight / 2;
			}
			if(itemType == 7){
				boxY = GameCanvas.height - boxHeight - 75 + 15 + 10;
			}
		}
	
		
		/**
		 * Does nothing until hasEntries is set. State 0 is the loading screen, 1 the current item
		 * page, 2 a strip with statusText.
		 */
		public static void paint(Graphics gc) {
			gc.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			
			if(!hasEntries){
				return;
			}
			
			switch (screenState) {
		           case 0:
			            gc.setColor(0x000000);
			            gc.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			            // The bar is 3/4 of the screen wide and starts at the vertical centre;
			            // progressMax must not be zero.
			            drawProgressBar(gc, GameCanvas.height >> 1, GameCanvas.width * 3 / 4, progress, progressMax);
			            
			            if(statusText != null && !statusText.trim().equals("")){
			            	gc.setColor(0xFFFFFF);
			            	gc.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			            	gc.drawString(statusText, GameCanvas.width >> 1, (GameCanvas.height >> 1) - 5, Graphics.BOTTOM | Graphics.HCENTER);
					}
			            
                   break;
		           case 1:
		        	    gc.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		        	    
	                    int color1 = 0x0003141C;
		            	int color2 = 0x000088D7;
		            	
		            	// Types 3 and 6 get a yellow gradient, type 7 plain black, the rest blue.
		            	if(itemType == 6 || itemType == 3){
		            		color1 = 0x00FFB006;
		            		color2 = 0x00F4F201;
		            	}

		            	int borderColor =  0x00FFFFFF;

		            	if(itemType == 7){
		            		color1 = 0x00000000;
		            		color2 = 0x00000000;
		            	}
		            	
		        	    drawColorLines(gc, 0, 0, GameCanvas.width, GameCanvas.height, color1, color2);
	                    
	                    // GameConfig.leftSoftKeyConfirms swaps which side each soft-key icon is drawn
	                    // on.
	                    if(GameConfig.leftSoftKeyConfirms){
			               	if ((softKeyFlags & 1) != 0){
			                    gc.drawImage(icons[5], 0 + 2, GameCanvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
			                }
	                        if ((softKeyFlags & 2) != 0){
	                        	gc.drawImage(icons[4], GameCanvas.width - 2, GameCanvas.height - 2, Graphics.BOTTOM | Graphics.RIGHT);	
	                        }
	                    }else{
	                        if ((softKeyFlags & 2) != 0){
	                        	gc.drawImage(icons[4], 0 + 2, GameCanvas.height - 2, Graphics.BOTTOM | Graphics.LEFT);
	                        }
	                        if ((softKeyFlags & 1) != 0){
	                        	gc.drawImage(icons[5], GameCanvas.width - 2, GameCanvas.height - 2, Graphics.BOTTOM | Graphics.RIGHT);
	                        }
	                    }

	                    int y1 = 10;				// отступ заголовка от верхнего края экрана
	                    int y2 = 39;				// отступ описания от верхнего края экрана
	                    int y3 = (GameCanvas.height >> 1);			// центр экрана по вертикали
	                    int align2 = Graphics.TOP | Graphics.HCENTER;	// выравнивание описания относительно y2
	                    int align = Graphics.HCENTER | Graphics.VCENTER;	// align по умолчанию
	                    boolean drawTitle = titleImages[itemType] != null;	// нужно ли рисовать заголовок
	                    boolean drawText = true;							// нужно ли рисовать описание

		                if(itemType < 3){
		                	y1 = 15;
		                	// Example: height 208 and a title 40 px high give y2 = 104 + (15 + 40)
		                	// / 2 - 2 = 129, just below the title.
		                	y2 = y3 + (y1 + titleImages[itemType].getHeight()) / 2 - 2;
		                	align2 = Graphics.HCENTER | Graphics.VCENTER;
		                }else if(!isList){
		                	align2 = Graphics.HCENTER | Graphics.VCENTER;
		                	y2 = y3;
		                }
		                
		                if(itemType == 7){
		                	y1 = 10;
		                	// cornerIcon and titleImages[7] are loaded only in orangeMode, so type
		                	// 7 is expected only then.
		                	gc.drawImage(cornerIcon, GameCanvas.width - 15, GameCanvas.height - 15, Graphics.BOTTOM | Graphics.RIGHT);
		                	pass(7, gc, 24, (GameCanvas.height >> 1) - 48 + 16 - 15 - 5, Graphics.LEFT | Graphics.TOP);
		                	drawText = false;
		                }
		                
		                if(itemType == 3){
		                	if(message != null && message.length() > 0){
		                		y2 = 56 + 14; 
		                    	pass(message, gc, GameCanvas.width >> 1, 56 + 14 + 42, Graphics.HCENTER | Graphics.VCENTER);
		                	}
	                		// With a message, the image moves to y 70 and the message is centred
	                		// 42 px lower.
	                		gc.drawImage(categoryImage, GameCanvas.width >> 1, y2, align);
		                }

		                if(itemType == 6){
	                		gc.drawImage(operatorImage, GameCanvas.width >> 1, y2, align);
	                    	// This set glyph set applies to the next pass call, the description
	                    	// drawn further down.
	                    	glyphSet = 1;
		                }

		                if(isList){
		                	// A row is as tall as two text lines or the first listed icon,
		                	// whichever is larger, plus 8 px padding.
		                	int rowContentHeight = 2 * lineHeight;
		                	if(listIcons[listIndex][listParamIndices[listIndex][0]].getHeight() > rowContentHeight){
		                		rowContentHeight = listIcons[listIndex][listParamIndices[listIndex][0]].getHeight();
		                	}
		                	
		                  measureOnly = true;
		                  // Only textHeight of the description is needed, to start the list below
		                  // it.
		                  pass(currentTextIndex, null, 0, 0, 0);
		                  int listTop = y2 + textHeight;
		                  int rowHeight = rowContentHeight + 8;
		                  int freeSpace = GameCanvas.height - listTop - 10 - 7;
		                  visibleRows = listSize;
		                  
		                  // When not all rows fit, 28 px are kept for the scroll arrows. Example:
		                  // freeSpace 150, rows 30 high, 6 items: 150 / 30 = 5 < 6, so (150 - 28)
		                  // / 30 = 4 rows show. scrollStart + visibleRows must not exceed
		                  // listSize.
		                  if(freeSpace / rowHeight < listSize){
		                	  visibleRows = (freeSpace - 28) / rowHeight; // количество видимых строк
		                  }

				           // Centres the visible rows in the free space, shifted 2 px up overall.
				           listTop += 5 + (freeSpace - visibleRows * rowHeight) / 2 - 7;
				           // рисуем стрелки, если не все пункты помещаются
				           if(visibleRows < listSize){
				        	   if (cursor > 0) {
				        		   drawArrow(gc, GameCanvas.width >> 1, listTop - 14, 16, 0x00FFFF, true, false);
				        	   }
				        	   if (cursor < (listSize - 1) ) {
				        		   drawArrow(gc, GameCanvas.width >> 1, listTop +  visibleRows * rowHeight + 14, 16, 0x00FFFF, true, true);
				        	   }
					       }

				           int y4 = listTop + rowHeight / 2;

		                   // Rows are drawn from scrollStart; listParamIndices maps each packed
		                   // row back to its slot for the icon and text id.
		                   for (int row = scrollStart; row < scrollStart + visibleRows; row++) {
		                    	
		                    	int itemInActiveGroup = listParamIndices[listIndex][row];
		                        int x = 25;

		                        gc.drawImage(listIcons[listIndex][itemInActiveGroup], x, y4, Graphics.LEFT | Graphics.VCENTER);
		                        x += listIcons[listIndex][itemInActiveGroup].getWidth() + 1;

		                        // The last slot, filled from IGP-CATEGORIES or the group's own URL
		                        // property, is drawn with glyph set 1.
		                        if(itemInActiveGroup == listTextIds[listIndex].length - 1){
		                        	glyphSet = 1;
		                        }
		                        pass(listTextIds[listIndex][itemInActiveGroup], gc, x, y4, Graphics.LEFT | Graphics.VCENTER);
		                        y4 += rowHeight;
		                    }

		                    // рисуем рамку
		                    int cursorPos = cursor - scrollStart;
		                    // The frame is drawn at the cursor's row relative to scrollStart; a
		                    // cursor outside the visible rows puts it off the list.
		                    int lineTop = listTop + rowHeight * cursorPos;
		                    gc.setColor(borderColor);
		                    gc.drawRect(23, lineTop, GameCanvas.width - 46, rowHeight);
		                    // Set after the frame, so the description text that follows is drawn
		                    // with glyph set 1.
		                    glyphSet = 1;
		                }
		                
		                if (drawTitle) {
		                	gc.drawImage(titleImages[itemType], GameCanvas.width >> 1, y1, Graphics.TOP | Graphics.HCENTER);
		                }
		                
		                if (drawText) {
		                	pass(currentTextIndex, gc, GameCanvas.width >> 1, y2, align2);    // описание
		                }

		                // The label box shows for the later half of each second, so it blinks once
		                // a second.
		                if (System.currentTimeMillis() % 1000 > 500) { // мигающая плашка с подписью
		                    if (hasLabel) {
		                        gc.setColor(highlightColor);
		                        gc.fillRect(boxX, boxY, boxWidth, boxHeight);
		                        glyphSet = 1;
		                        pass(labelIndex, gc, GameCanvas.width >> 1, boxY + (boxHeight >> 1) - 1, Graphics.HCENTER | Graphics.VCENTER);    // текст в этой самой плашке
		                    }
		                }

		                if (itemCount > 1) { // Стрелки перехода между пунктами IGP
		                	// Offset bounces from -3 to 4 px and back every 700 ms: (t / 50) % 14
		                	// runs 0 to 13, and |v - 7| - 3 maps it to that range.
		                	int x = Math.abs(Math.abs((int)System.currentTimeMillis()) / 50 % 14 - 7) - 3;
		                	int leftIcon = 1;
		                	int rightIcon = 3;
			               	// A highlighted arrow shows its pressed icon; each painted frame adds
			               	// one per active arrow, and after more than 4 both arrows reset.
			               	if (leftArrowActive) {
			               		leftIcon = 0;
			               		frameTicks++;
			               	}
			               	gc.drawImage(icons[leftIcon], 2 + x, GameCanvas.height >> 1, Graphics.LEFT | Graphics.VCENTER);
			               	if (rightArrowActive) {
			               		rightIcon = 2;
			               		frameTicks++;
			               	}
			               	gc.drawImage(icons[rightIcon], GameCanvas.width - 2 - x, GameCanvas.height >> 1, Graphics.RIGHT | Graphics.VCENTER);
			                if(frameTicks > 4){
			                	leftArrowActive = false;
			                	rightArrowActive = false;
			                    frameTicks = 0;
			                }
			            }
		            break;
                case 2:
                    // рисуем окно с сообщением statusText
                	Font f = Font.getDefaultFont();

                    gc.setFont(f);
                    final int fontHeight = f.getHeight();
                    gc.setColor(0x0000FF);
                    // A blue band one font height plus 8 px tall, centred vertically, behind the
                    // message.
                    gc.fillRect(0, (GameCanvas.height >> 1) - fontHeight / 2 - 4, GameCanvas.width, fontHeight + 8);
                    gc.setColor(0xFFFFFF);
                    gc.drawString(statusText, GameCanvas.width >> 1, (GameCanvas.height >> 1) + fontHeight / 2 - 4, Graphics.BOTTOM | Graphics.HCENTER);

		            break;
		          }
		       }
		
		
		/**
		 * When pointsDown is true, mul = -1 puts the base 7 px above the tip, so the triangle points down;
		 * the upper arrow passes false. The fill lines are inset 1 px from the tip and 2 px at the
		 * sides.
		 */
		private static void drawArrow(Graphics gc, int x, int y, int size, int color, boolean centerX, boolean pointsDown){
			// The outline is drawn in white and the fill lines in color, one pixel inside the
			// outline.
			int mul = pointsDown ? -1 : 1;

			gc.setColor(0x00FFFFFF);			// совершенно белый треугольник
			gc.drawLine(x, y, x - 7, y + mul * 7);		// от верхушки до левого угла
			gc.drawLine(x, y, x + 7, y + mul * 7);		// от верхушки до правого угла
			gc.drawLine(x - 7, y + mul * 7, x + 7, y + mul * 7);		// нижняя грань
			
			gc.setColor(color);			// цвет закраски
			gc.drawLine(x, y + mul, x - 7 + 2, y + mul * 7 - mul);		// от верхушки до левого угла
			gc.drawLine(x, y + mul, x + 7 - 2, y + mul * 7 - mul);		// от верхушки до правого угла
			gc.drawLine(x - 7 + 2, y + mul * 7 - mul, x + 7 - 2, y + mul * 7 - mul);		// нижняя грань

		}

	    private static void drawProgressBar(Graphics g, int y, int width, int progress, int progressMax) {
	    	int x = (GameCanvas.width - width) / 2;
	    	int height = 6;

	    	// Progress above the maximum is clamped, so the bar never overflows its border.
	    	if(progress > progressMax){
	    		progress = progressMax;
	    	}
	    	
	    	// Draw border
	        g.setColor(0x00FFFFFF);
	    	g.drawRect(x, y, width, height);
	        
	    	// Draw inner bar
	        g.setColor(0x00FF0000);
	    	// Inner bar starts 2 px inside; example: width 132, progress 1 of 4 gives (128 * 1) /
	    	// 4 + 1 = 33 px.
	    	g.fillRect(x + 1 + 1, y + 1 + 1, (width - 2 - 2) * progress / progressMax + 1, height - 3);
	    }

		/**
		 * Paints a vertical gradient across the full height: color1 at the top, color2 at the
		 * middle row, then back towards color1 at the bottom.
		 */
		private static void drawColorLines(Graphics gc, int x, int y, int width, int height, int color1, int color2){
			int step = 0;
			
		    // Red is taken without masking, so both colours must have a zero top byte.
		    int color1R = color1 >> 16;
		    int color1G = (color1 >> 8) & 255;
		    int color1B = color1 & 255;
		    int color2R = color2 >> 16;
		    int color2G = (color2 >> 8) & 255;
		    int color2B = color2 & 255;
		    if ((y + height) > GameCanvas.height) {
		    	height = GameCanvas.height;
		    }
		    if ((x + width) > GameCanvas.width) {
		    	width = GameCanvas.width;
		    }
		    int deltaR = color2R - color1R;
		    int deltaG = color2G - color1G;
		    int deltaB = color2B - color1B;
		    int red = color1R;
		    int green = color1G;
		    int blue = color1B;

		    for(int i = 0; i < y + height; i++){
		    	
	    		// Example with height 200 and reds 0 and 200: row 50 gives 100, row 100 gives 200,
	    		// and row 150 gives 200 + 200 * -50 / 100 = 100.
	    		if(i < GameCanvas.height >> 1){
	    			step = i;
	    		}else if(i == GameCanvas.height >> 1){
		            // From the middle on, the base colour is color2 and step is negative, so the
		            // delta is subtracted back out towards color1.
		            red = color2R;
		            green = color2G;
		            blue = color2B;
		            step = 0;
	    		}else{
	    			step = (GameCanvas.height >> 1) - i;
	    		}
	    		
	            gc.setColor(
	            red + deltaR * step / (GameCanvas.height >> 1),
	            green + deltaG * step / (GameCanvas.height >> 1),
	            blue + deltaB * step / (GameCanvas.height >> 1));
		        
	        	gc.drawLine(x, i, x + width, i);
		    }
		}
	}

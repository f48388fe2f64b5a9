/*
 * Reads HTML table markup straight from the inherited scanner and buffer and turns it into
 * attribute values, column widths and sheet cell data. The attribute readers parse one open tag of
 * font, table or td kind and leave the scanner just past its `>`. The width methods
 * (countColumnsInRow, collectColumnWidths, resolveColumnWidths) rescan a TABLE block from a given
 * start position and restore the caller's scanner position in a finally block. collectColumnWidths
 * reads the first row and calls resolveColumnWidths when colspans hide individual column widths;
 * that method places cells on a SpanGrid to find each cell's column. Font faces and cell styles
 * are interned into two lists whose indexes are stored in FontStyle and TableCell.
 * fillRowSpanCells copies rowspan cells down the sheet as space-hold cells.
 */
package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.convert.html.span.SpanGrid;
import com.lv2000.rep2excel.core.model.AttributeToken;
import com.lv2000.rep2excel.convert.model.CellStyle;
import com.lv2000.rep2excel.core.model.ColumnSpan;
import com.lv2000.rep2excel.core.model.TableCell;
import com.lv2000.rep2excel.core.model.layout.CellLayout;
import com.lv2000.rep2excel.convert.model.sheet.SheetCell;
import com.lv2000.rep2excel.core.model.font.FontStyle;
import com.lv2000.rep2excel.convert.model.style.TableAttributes;
import com.lv2000.rep2excel.convert.model.type.Alignment;
import com.lv2000.rep2excel.convert.model.type.CellAnchor;
import com.lv2000.rep2excel.convert.model.type.CellType;
import com.lv2000.rep2excel.convert.model.type.ReportFormat;
import com.lv2000.rep2excel.util.exception.ConversionException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class HtmlTableParser extends AbstractFileParser{

	/**
	 * FontStyle face indexes point into this list. It only grows, so an index handed out stays
	 * valid for the parser's life.
	 */
	protected ArrayList<String> faceNames = new ArrayList<String>();
	/**
	 * Deduplicated styles filled by findOrAddStyle; a TableCell style index points into this list.
	 */
	private ArrayList<CellStyle> cellStyles = new ArrayList<CellStyle>();
	
	//Upper limits of colspan and rowspan, as given by the HTML table parsing rules.
	private static final int MAX_COLSPAN = 1000;
	/**
	 * Both caps are applied with Math.min in readCellAttributes: rowspan=99999 becomes 65534 and
	 * colspan=5000 becomes 1000, which bounds the span loops. Zero or negative values pass through
	 * unchanged.
	 */
	private static final int MAX_ROWSPAN = 65534;
	
	public HtmlTableParser(String dumpDir, String sourcePath, boolean breakOnNewline, String cookie, boolean remoteDebug) {
		
		super(dumpDir, sourcePath, breakOnNewline, cookie, remoteDebug);
		
		// Set after the super constructor so this parser reports the HTML format.
		reportFormat = ReportFormat.REPORT_DESFORMAT_HTML;
	}
 
	/**
	 * Obtain the font info from current position
	 * @param fontStyle	The return value
	 * @throws Exception 
	 */
	protected void readFontTag(FontStyle fontStyle) throws Exception{
		// The tag end is found from the scanner's position before it moves, so the scanner must
		// sit at the start of the tag. Attribute values reaching past that end are ignored.
		long maxPosition = getTagEndPosition(scanner.getPosition());
		
		scanner.readTagName(); //Skip the tag name
		scanner.skipSpaces();	//Move the position to the first non-space char
		
		// Attributes are read until the next `<`, `/>`, `>` or end of input.
		while(!scanner.startsWithAny(new String[]{"<", "/>", ">"})
				&& !scanner.isAtEnd()){
			long originalPosition = scanner.getPosition();
			
			AttributeToken at = new AttributeToken();
			if (readAttribute(at)){
				if (at.getValueStart() + at.getValueLength() > maxPosition){
					//Exceed the end of the tag.
					continue;
				}
				
				String strAttribute = buffer.getString(
							at.getValueStart(), at.getValueLength());
				
				//Found the font face
				if (buffer.strEqualsIgnoreCase(
						at.getNameStart(), at.getNameLength(), "face")){
					// Faces are interned: the first "Arial" gets index 0, and a later "Arial"
					// reuses 0.
					int intFaceIndex = getFaceIndex(strAttribute);
					fontStyle.setFaceIndex(intFaceIndex);
				}
				
				//Color
				if (buffer.strEqualsIgnoreCase(
						at.getNameStart(), at.getNameLength(), "color")){
					fontStyle.setColor(ColorUtils.parseColor(strAttribute, false));
				}
				
				//Size
				if (buffer.strEqualsIgnoreCase(
						at.getNameStart(), at.getNameLength(), "size")){
					// The value must be a bare integer; something like "3px" throws
					// NumberFormatException out of this method.
					fontStyle.setFontSize(htmlFontSizeToPt( Integer.parseInt(strAttribute)));
				}				
			}else{
				// An attribute that cannot be read and does not move the scanner ends the loop, so
				// malformed input cannot spin forever here.
				if (originalPosition == scanner.getPosition()){
					break;
				}
			}
		}
		
		//Now the position stops at the `>`;
		scanner.skipPast(">");
	}
	
	/**
	 * Get the table width
	 * @param ta	The return value
	 * @throws Exception
	 */
	protected void readTableWidth(TableAttributes ta) throws Exception{
		//No need to check if it is TABLE tag or not
		
		long maxPosition = getTagEndPosition(scanner.getPosition());
		
		// Unlike the other readers this does not read a tag name, so the scanner must already be
		// past it, as it is after readTagName in resolveColumnWidths.
		scanner.skipSpaces();	//Move the position to the first non-space char
		
		while(!scanner.startsWithAny(new String[]{"<", "/>", ">"})
				&& !scanner.isAtEnd()){
			
			AttributeToken at = new AttributeToken();
			long originalPosition = scanner.getPosition();
			if (readAttribute(at)){
				if (at.getValueStart() + at.getValueLength() > maxPosition){
					//Exceed the end of the tag.
					continue;
				}
				
				String strAttribute = buffer.getString(
						at.getValueStart(), at.getValueLength());
				
				//Found the table width
				if (buffer.strEqualsIgnoreCase(
						at.getNameStart(), at.getNameLength(), "width")){
					// A value such as "100%" gives no width in pixels and is passed over.
					if (!strAttribute.endsWith("%"))
						ta.setWidth(Integer.parseInt(strAttribute) );
				}
				
			}else{
				if (originalPosition == scanner.getPosition()){
					// Skipping one character guarantees progress when an attribute cannot be read.
					scanner.skipChar();
				}
			}
		}//end while
		
		//Now the position stops at the `>`;
		scanner.skipPast(">"); 		
	}
	
	/**
	 * Read the TD attributes from current position
	 * @param tc	The return value
	 * @param tableWidth	The table width, used for percentage widths
	 * @throws Exception 
	 */
	protected void readCellAttributes(TableCell tc, int tableWidth) throws Exception{
		long maxPosition = getTagEndPosition(scanner.getPosition());
		
		scanner.readTagName(); //Skip the tag name
		scanner.skipSpaces();	//Move the position to the first non-space char
		
		while(!scanner.startsWithAny(new String[]{"<", "/>", ">"})
				&& !scanner.isAtEnd()){
			AttributeToken at = new AttributeToken();
			long originalPosition = scanner.getPosition();
			if (readAttribute(at)){
				if (at.getValueStart() + at.getValueLength() > maxPosition){
					//Exceed the limit of TD.
					continue;
				}
				
				String strAttribute = buffer.getString(
							at.getValueStart(), at.getValueLength());
				
				//Found the width
				if (buffer.strEqualsIgnoreCase(
						at.getNameStart(), at.getNameLength(), "width")){
					// A percentage such as "25%" gives no width in pixels and is passed over, as
					// it is for the height.
					if (!strAttribute.endsWith("%"))
						tc.setWidth( Integer.parseInt(strAttribute) );
					// Each recognised attribute jumps straight to the next attribute.
					continue;
				}
				
				//Found the height
				if (buffer.strEqualsIgnoreCase(
						at.getNameStart(), at.getNameLength(), "height")){
					if (!strAttribute.endsWith("%"))
						tc.height = Integer.parseInt(strAttribute);
					continue;
				}
				
				//Found the rowspan
				if (buffer.strEqualsIgnoreCase(
						at.getNameStart(), at.getNameLength(), "rowspan")){
					tc.rowSpan = Math.min(Integer.parseInt(strAttribute), MAX_ROWSPAN);
					continue;
				}
				
				//Found the colspan
				if (buffer.strEqualsIgnoreCase(
						at.getNameStart(), at.getNameLength(), "colspan")){
					tc.setColSpan( Math.min(Integer.parseInt(strAttribute), MAX_COLSPAN) );
					continue;
				}
				
				//Found the align
				if (buffer.strEqualsIgnoreCase(
						at.getNameStart(), at.getNameLength(), "align")){
					tc.setAlignment(Alignment.parse(strAttribute));
					continue;
				}
				
				//Found the class
				if (buffer.strEqualsIgnoreCase_LengthByStr(
						at.getNameStart(), "class")){
					
					// The class style can supply width, background and vertical alignment for the
					// cell.
					CellStyle cs_class = CssClassParser.getStyle(strAttribute);
					// A percentage needs a known table width. With tableWidth 600 and 25%, the
					// width is 600 × 25 / 100 = 150. Otherwise an absolute class width is divided
					// by 10, so 1500 gives 150.
					if (0 != cs_class.getWidthPercent() && 0 != tableWidth){
						tc.setWidth(
								Math.round(
										tableWidth * 
										cs_class.getWidthPercent() / 100));
					}else{
						if (0 != cs_class.getWidth()){
							tc.setWidth(
									Math.round(
											cs_class.getWidth()/(float)10
											));
						}
					}
					//Background color:
					if (-1 != cs_class.getBackgroundColor()){
						tc.setBackgroundColor(
								cs_class.getBackgroundColor() );
					}
					
					//Alignment
					tc.setVerticalAlignment(cs_class.getVerticalAlignment());
						
				}
			}else{
				if (originalPosition == scanner.getPosition()){
					// Skipping one character guarantees progress when an attribute cannot be read.
					scanner.skipChar();
				}
			}
		}
		
		//Now the position stops at the `>`;
		scanner.skipPast(">");
	}
	
	/**
	 * Read the TD alignment from current position
	 * @param tc	The return value
	 * @throws Exception 
	 */
	protected void readCellAlignment(TableCell tc) throws Exception{
		// Same scanning as readCellAttributes, but only alignment from align or the class is
		// taken.
		long maxPosition = getTagEndPosition(scanner.getPosition());
		
		scanner.readTagName(); //Skip the tag name
		scanner.skipSpaces();	//Move the position to the first non-space char
		
		while(!scanner.startsWithAny(new String[]{"<", "/>", ">"})
				&& !scanner.isAtEnd()){
			AttributeToken at = new AttributeToken();
			long originalPosition = scanner.getPosition();
			if (readAttribute(at)){
				if (at.getValueStart() + at.getValueLength() > maxPosition){
					//Exceed the limit of TD.
					continue;
				}
				
				String strAttribute = buffer.getString(
							at.getValueStart(), at.getValueLength());
				
				//Found the align
				if (buffer.strEqualsIgnoreCase(
						at.getNameStart(), at.getNameLength(), "align")){
					tc.setAlignment(Alignment.parse(strAttribute));
					continue;
				}
				
				//Found the class
				if (buffer.strEqualsIgnoreCase_LengthByStr(
						at.getNameStart(), "class")){
					
					CellStyle cs_class = CssClassParser.getStyle(strAttribute);
					//Alignment
					if (cs_class.getTextAlign() != Alignment.undefined){
						// A defined class text-align overwrites an align read earlier in the same
						// tag. Where both appear, the later attribute wins.
						tc.setAlignment(cs_class.getTextAlign());
					}
				}
			}else{
				if (originalPosition == scanner.getPosition()){
					scanner.skipChar();
				}
			}
		}
		
		//Now the position stops at the `>`;
		scanner.skipPast(">");
	}
		
	/**
	 * Read the table style from <pre>{@code <table></pre>}, and get the width.
	 * @param at	The return value
	 * @return	true if the width was taken from the class attribute
	 * @throws Exception
	 */
	protected boolean readTableClassWidth(TableAttributes at) throws Exception{
		// Returns at the first class attribute without consuming `>`. countColumnsInRow, which
		// uses it, breaks right after and restores its saved position.
		long limitPosition = getTagEndPosition(scanner.getPosition());
		scanner.readTagName(); //Skip the tag name
		scanner.skipSpaces();	//Move the position to the first non-space char
		
		while(!scanner.startsWithAny(new String[]{"<", "/>", ">"})	//These matching must be placed in the first place.
				&& !scanner.isAtEnd()){
			AttributeToken attribute = new AttributeToken();
			long originalPosition = scanner.getPosition();
			
			if (readAttribute(attribute)){
				if (attribute.getValueStart() + attribute.getValueLength() > limitPosition){
					continue;
				}
				
				String strAttribute = buffer.getString(
							attribute.getValueStart(), attribute.getValueLength());

				if (buffer.strEqualsIgnoreCase_LengthByStr(
						attribute.getNameStart(), "class")){
					// The class width is divided by 10, the same scaling readCellAttributes uses,
					// so 2000 becomes 200.
					at.setWidth(
							CssClassParser.getStyle(strAttribute)
							.getWidth() / 10 );
					return true;
				}
			}else{
				if (originalPosition == scanner.getPosition()){
					scanner.skipChar();
				}
			}
		}
		
		//Now the position stops at the `>`;
		scanner.skipPast(">");		
		return false;
	}
		
	/**
	 * Convert an HTML font size (1-7) to pt.
	 * @param htmlFontSize
	 * @return	The size in pt
	 */
	protected int htmlFontSizeToPt(int htmlFontSize){
		int ptsize = -1;
		// The condition 0 == 0 always holds, so only the first table applies. Size 3 gives 12 pt,
		// 6 gives 24, anything above 6 gives 36, and 1 or less (including 0 or negatives) gives 7.
		ptsize = 0 == 0? 
				((htmlFontSize <= 1) ? 7 :
				(htmlFontSize <= 2) ? 10 :
				(htmlFontSize <= 3) ? 12 :
				(htmlFontSize <= 4) ? 14 :
				(htmlFontSize <= 5) ? 18 :
				(htmlFontSize <= 6) ? 24 : 36
				)
			:
			(
				(htmlFontSize <= 1) ? 10 :
				(htmlFontSize <= 2) ? 12 :
				(htmlFontSize <= 3) ? 15 :
				(htmlFontSize <= 4) ? 18 :
				(htmlFontSize <= 5) ? 21 :
				(htmlFontSize <= 6) ? 28 : 44			
			);
		return ptsize;
	}
	
	/**
	 * There are 1 or more TR in this TABLE. Sum the cell widths of the first TR from the beginning<br>
	 * position.
	 * @param begPosition	The beginning position of the TABLE block
	 * @param endPostion	The ending position of the TABLE block
	 * @return	The sum of the cell widths of the first row, or the class width of a nested table
	 * @throws Exception 
	 */
	protected int countColumnsInRow(long begPosition, long endPostion) throws Exception{
		//Save current position
		long currPos = scanner.getPosition();
		
		// The finally block puts the scanner back, so the caller's parse position is unchanged
		// whatever path exits.
		try{
			int tagTrCount=0;
			int columnCount=0;
			TableCell tc = new TableCell();
			
			scanner.setPosition(begPosition);
			
			while ( scanner.getPosition() < endPostion 
					){
				if (scanner.isAtStartTag()){				
					scanner.consume("<");//<-- go the the position AFTER the OPEN `<`
					long tagName = scanner.readTagName();
					if (buffer.strEqualsIgnoreCaseCombine(tagName, "tr")){
						tagTrCount++;
						// Opening a second TR means the first row is finished.
						if (tagTrCount > 1){
							break;
						}
					}else if (buffer.strEqualsIgnoreCaseCombine(tagName, "table")){
						TableAttributes innerTbWidthClass = new TableAttributes();
						boolean widthGot = readTableClassWidth(innerTbWidthClass);
						// A nested table whose class gives a width replaces the whole result with
						// that width.
						if (widthGot){
							columnCount = innerTbWidthClass.getWidth();
							break;
						}
					}else if (buffer.strEqualsIgnoreCaseCombine(tagName, "td")){
						// A table width of 0 disables percentage class widths here. tc is reset
						// and reused for every TD.
						readCellAttributes(tc.reset(), 0);
						if (tc.getWidth()>=0){
							// Cell widths are summed, not counted: TDs of width 100 and 200 give
							// 300.
							columnCount += tc.getWidth();
						}
					}
				}else if (scanner.startsWith("</")){
					scanner.consume("</");
					long strTag = scanner.readTagName();
					scanner.skipPast(">");
					if (buffer.strEqualsIgnoreCaseCombine(strTag, "tr")){
						//Reach the end of the first TR.
						break;
					}
				}else if (scanner.startsWith("<!--")){
					//Skip to the comments end position.
					scanner.consume("<!--");
					// Comments end at the first "->", which also matches the usual "-->".
					scanner.skipPast("->");	
				}else if (scanner.startsWith("<![CDATA[")){
					//Skip it.
					scanner.consume("<![CDATA[");
					scanner.skipPast("]]>");	
				}else if (scanner.startsWith("<?")
						|| scanner.startsWith("<!")
						){
					//Special type of HTML tag
					scanner.skipPast(">");	
				}else{ 
					// Plain text is skipped by jumping to the next `<`.
					scanner.moveTo("<");
				}
			}	//END OF while ( scanner.getPosition() < endPostion ...)
			
			return columnCount;
		}finally{
			scanner.setPosition(currPos);
		}		
	}
	
	/**
	 * Read all the TC (TABLE -> COLUMN), and get the column width<br>
	 * in the first row of a table.<br>
	 * If a cell has a colspan, it will search the subsequent rows to obtain the widths.
	 * @param begPosition	The beginning position of the TABLE block
	 * @param endPostion	The ending position of the TABLE block
	 * @param arrColumns	The columns found, as return value
	 * @param tbWidth	The table width
	 * @throws Exception 
	 */
	protected void collectColumnWidths(
			long begPosition, long endPostion, 
			ArrayList<ColumnSpan> arrColumns, 
			int tbWidth) throws Exception{
		
		//Save current position
		long currPos = scanner.getPosition();
		
		try{
			int tagTrCount=0;
			int columnCount=0;
			boolean hasColspan = false;
			TableCell tc = new TableCell();
			
			scanner.setPosition(begPosition);
			
			// Holds one width per first-row TD in order, not one per spanned column.
			ArrayList arrColumnWidth = new ArrayList();
			
			boolean inTD = false;
			// A TABLE seen inside a TD sets this flag, and the TR/TD tags of that nested table are
			// ignored until a closing table tag. It is a single flag, not a depth counter.
			boolean inTableTag = false;
			
			while ( scanner.getPosition() < endPostion 
					){
				if (scanner.isAtStartTag()){				
					scanner.consume("<");//<-- go the the position AFTER the OPEN `<`
					long tagName = scanner.readTagName();
					if (buffer.strEqualsIgnoreCaseCombine(tagName, "table")){
						if (inTD){
							inTableTag = true;
						}					
						// The rest of the TABLE tag is passed over by the moveTo("<") branch on
						// the next loop.
						continue;
					}
					if (buffer.strEqualsIgnoreCaseCombine(tagName, "tr")){
						if (inTableTag){
							continue;
						}
						
						tagTrCount++;
						if (tagTrCount > 1){
							break;
						}
					}else if (buffer.strEqualsIgnoreCaseCombine(tagName, "td")){
						if (false == inTableTag){
							readCellAttributes(tc.reset(), tbWidth);
							if (tc.getColSpan()>1){
								hasColspan = true;
							}
							
							// Columns are counted by colspan: TDs with colspan 1, 2, 1 give 4
							// columns but only 3 recorded widths.
							columnCount += tc.getColSpan();
							arrColumnWidth.add(tc.getWidth());
							inTD = true;
						}else{//INSIDE NESTED TABLE, IGNORE IT;
						}
					}else{
						// Any other tag is skipped whole.
						scanner.skipPast(">");
					}
				}else if (scanner.startsWith("</")){
					scanner.consume("</");
					long strTag = scanner.readTagName();
					scanner.skipPast(">");
					if (buffer.strEqualsIgnoreCaseCombine(strTag, "tr")){
						if (inTableTag){//INSIDE NESTED TABLE, IGNORE IT;
							continue;
						}
						
						//Reach the end of the first TR.
						break;
					}
					if (buffer.strEqualsIgnoreCaseCombine(strTag, "td")){
						inTD = false;
					}
					if (buffer.strEqualsIgnoreCaseCombine(strTag, "table")){
						inTableTag = false;
					}
					
				}else if (scanner.startsWith("<!--")){
					//Skip to the comments end position.
					scanner.consume("<!--");
					scanner.skipPast("->");	
				}else if (scanner.startsWith("<![CDATA[")){
					//Skip it.
					scanner.consume("<![CDATA[");
					scanner.skipPast("]]>");	
				}else if (scanner.startsWith("<?")
						|| scanner.startsWith("<!")
						){
					//Special type of HTML tag
					scanner.skipPast(">");	
				}else{ 
					scanner.moveTo("<");
				}
			}	//END OF while ( scanner.getPosition() < endPostion ...)
			
			
			for (int j=0;j<columnCount;j++){
				ColumnSpan arrColSpan = new ColumnSpan();
				// Without colspans the widths list has exactly columnCount entries, so column j
				// takes the j-th TD's width. With colspans, widths stay at their defaults for
				// resolveColumnWidths to fill.
				if (!hasColspan){
					arrColSpan.setWidth( ((Integer)arrColumnWidth.get(j)).intValue());
				}
				
				arrColumns.add(arrColSpan);
			}
			if (hasColspan){
				//We need to search the subsequent rows to obtain correct column width.
				resolveColumnWidths(
						begPosition, endPostion, arrColumns, tbWidth);
			}
				
			// Offsets are running sums: widths 100, 50, 80 give offsets 0, 100, 150.
			int previousWidth=0;
			for (int j=0;j<columnCount;j++){
				ColumnSpan colSpan = arrColumns.get(j);
				colSpan.setOffset(previousWidth);
				previousWidth += arrColumns.get(j).getWidth();
			}
			arrColumnWidth = null;
			
			return;
		}finally{
			scanner.setPosition(currPos);
		}		
	}
	
	/**
	 * get column widths from subsequent TableRow
	 * @param beginPos	The beginning position of the TABLE block
	 * @param endPos	The ending position of the TABLE block
	 * @param colSpans	The columns whose width should be set
	 * @param tableWidth	The table width
	 * @throws Exception
	 */
	protected void resolveColumnWidths(long beginPos, 
			long endPos, 
			ArrayList<ColumnSpan> colSpans, 
			int tableWidth) throws Exception{
		
		// Pending colspan cells, keyed "startColumn,span" and mapped to the cell's total width. An
		// entry is resolved once only one of its columns is still unknown.
		HashMap hmSpanWidths = new HashMap();
		int colCount = colSpans.size();
		
		//Save current position
		long currPos = scanner.getPosition();
		
		try{
			// Starts at -1 so the first TR becomes grid row 0.
			int tagTrCount=-1;
			int processedColumnCount=0;	//Record the number of columns whose width has been set.
			// Marks (column, row) slots already covered by earlier rowspan or colspan cells.
			SpanGrid splitHelper = new SpanGrid(); 
			TableCell tc = new TableCell();
			
			scanner.setPosition(beginPos);
			
			int c;
			long tagName;
			boolean inTD = false;
			boolean inTableTag = false;
			
			while ( scanner.getPosition() < endPos 
					){
				if (scanner.isAtStartTag()){				
					scanner.consume("<");//<-- go the the position AFTER the OPEN `<`
					tagName = scanner.readTagName();
					if (buffer.strEqualsIgnoreCaseCombine(tagName, "tr")){
						tagTrCount++;
						
					}else if (buffer.strEqualsIgnoreCaseCombine(tagName, "table")){
						if (inTD){
							inTableTag = true;
						}else{
							TableAttributes innerTa = new TableAttributes();
							readTableWidth(innerTa);
						}
					}else if (buffer.strEqualsIgnoreCaseCombine(tagName, "td")){
						if (false == inTableTag){	//INSIDE NESTED TABLE, IGNORE IT;
							readCellAttributes(tc.reset(), tableWidth);
							
							//Skip the columns occupied by the previous rowspan/colspan cells
							for (c=0; 
								c<colCount && splitHelper.isOccupied(c, tagTrCount); c++){
							}
							int currColumnIndex = c;
							
							if (1 == tc.getColSpan()){
								// A single-span cell with no free column left in the row aborts
								// with ERR:01002.
								if (colSpans.size()<=currColumnIndex){
									throw new ConversionException("[ERR:01002]" +
									"Fail to get the Width of TD. " +
									"IndexOutOfBoundsException, " +
									"Please contact the vendor. " 
									+ "Position:" + scanner.getPosition());
								}
								
								// Only a column still at width 0 is set, so the first row that
								// defines a column wins.
								if (0 == colSpans.get(currColumnIndex).getWidth()){
									// A single-span cell without a positive width for an unset
									// column aborts with ERR:01001.
									if (tc.getWidth()>0){
										colSpans.get(currColumnIndex).setWidth(tc.getWidth());
										processedColumnCount++;
										
										//Check other elements in hmSpanWidths, set the column width if they only have one column
										//which its width is not set.
										Iterator itKey = hmSpanWidths.keySet().iterator();
										String strKey;
										if (hmSpanWidths.size()>0){
											// Keys are removed only after the iteration, since
											// removing through the map while iterating its key set
											// would throw ConcurrentModificationException.
											LinkedList<String> delItems = new LinkedList<String>();
											while(itKey.hasNext()){
												//The format of the strKey=column_index,spanNumber
												strKey = (String)itKey.next();
												String[] arrIndexSpanNum = strKey.split(",");
												Integer intColIndex = Integer.parseInt(arrIndexSpanNum[0]);
												Integer intSpanNumber = Integer.parseInt(arrIndexSpanNum[1]);
												Integer intSpanWidth = (Integer)hmSpanWidths.get(strKey);
												int intUndefinedWidthColumnCount=0;	//How many unknown width columns is in this key
												int knownWidth=0;
												int t;
												for (t=intColIndex; 
														t < (intColIndex + intSpanNumber); t++ ){
													if (0 == colSpans.get(t).getWidth())
													{
														intUndefinedWidthColumnCount++;
													}else{
														knownWidth += colSpans.get(t).getWidth();
													}
												}
												
												if (1 == intUndefinedWidthColumnCount){
													//Just set the undefined width column width:
													for (t=intColIndex; 
															t < (intColIndex + intSpanNumber); t++ ){
														if (0 == colSpans.get(t).getWidth())
														{
															colSpans.get(t).setWidth(intSpanWidth - knownWidth);
															delItems.add(strKey);
															break;
														}
													}
												}
											}//END OF WHILE
											
											//Remove the resolved elements from the map
											for(String strDelKey: delItems){
												hmSpanWidths.remove(strDelKey);
											}
										}
									}else{
										throw new ConversionException("[ERR:01001]" +
										"Fail to get the Width of TD. " 
										+ "Position:" + scanner.getPosition());
									}
								}
							}else{
								//store the width of the colspan cell, so that we could set the column width after other cell's
								//width was obtained. The span is clipped at the last column, as the slots below are.
								hmSpanWidths.put(currColumnIndex + "," + Math.min(tc.getColSpan(), colCount - currColumnIndex), tc.getWidth());
							}
							//ALLOCATE THE SPACE FOR THIS CELL
							//LOOP COLUMNSPAN TIMES
							int k1;
							// Marks every slot the cell covers. A cell at column 1 with colspan 2
							// and rowspan 2 in row 0 occupies (1,0), (2,0), (1,1), (2,1). Columns
							// past colCount are clipped; rows are not.
							for (k1=0;k1<tc.getColSpan() && currColumnIndex + k1 < colCount;k1++){
								//LOOP ROWSPAN TIMES
								int k2;
								for (k2=0; k2<tc.rowSpan; k2++){
									splitHelper.occupy(
											currColumnIndex + k1, 
											tagTrCount + k2);

								}											
							} // END OF LOOP COLUMNSPAN TIMES
							
							inTD = true;
						}//END OF HANDLING TD (NOT IN NESTED TABLE)					
					}
				}else if (scanner.startsWith("</")){
					scanner.consume("</");
					tagName = scanner.readTagName();
					scanner.skipPast(">");
					if (buffer.strEqualsIgnoreCaseCombine(tagName, "tr")){
					}
					if (buffer.strEqualsIgnoreCaseCombine(tagName, "td")){
						inTD = false;
					}
					if (buffer.strEqualsIgnoreCaseCombine(tagName, "table")){
						inTableTag = false;
					}
				}else if (scanner.startsWith("<!--")){
					//Skip to the comments end position.
					scanner.consume("<!--");
					scanner.skipPast("->");	
				}else if (scanner.startsWith("<![CDATA[")){
					//Skip it.
					scanner.consume("<![CDATA[");
					scanner.skipPast("]]>");	
				}else if (scanner.startsWith("<?")
						|| scanner.startsWith("<!")	//for <!doctype
						){
					//Special type of HTML tag
					scanner.skipPast(">");	
				}else{ 
					//Ignore the tags
					scanner.moveTo("<");
				}					
				
				//Stop when the widths of all the columns have been obtained.
				if (processedColumnCount == colCount)
				{
					break;
				}
				
			}	//END OF while ( scanner.getPosition() < endPos ...)
		}finally{
			scanner.setPosition(currPos);
		}	// END OF try{ ...
	}	// END OF .resolveColumnWidths()
			
	
	/**
	 * Find the face name index that has been added to the ArrayList. <br>
	 * If the name was not found, add it to the end the ArrayList.
	 * @param strFaceName	The face name for this position.
	 * @return	The face name index of the ArrayList. 
	 */
	protected int getFaceIndex(String strFaceName){
		// Matching uses String.equals, so "Arial" and "arial" become separate entries.
		int index = this.faceNames.indexOf(strFaceName);
		if (index >=0 ){
			return index;
		}
		this.faceNames.add(strFaceName);
		return this.faceNames.size()-1;
	}
	
	/**
	 * Build a new CellStyle object, and copy the style data from the FontStyle object.
	 * @param fontStyle
	 * @return	The new CellStyle
	 */
	protected CellStyle toCellStyle(FontStyle fontStyle){
		CellStyle cs = new CellStyle();
		
		cs.setStyleFlags(fontStyle.getStyleFlags());
		cs.setFontSize(fontStyle.getFontSize());
		cs.setAlignment(fontStyle.getAlignment());
		
		// A negative colour counts as unset and is stored as black.
		String strFontColor = "#000000";
		if (fontStyle.getColor() >= 0){
			strFontColor = ColorUtils.toHtmlColor(
					fontStyle.getColor());
		}
		cs.setFontColor(strFontColor);
		
		String strFaceName = "";
		if (fontStyle.getFaceIndex()>=0){
			strFaceName = this.faceNames.get(fontStyle.getFaceIndex());
		}
		cs.setFaceName(strFaceName);
		
		return cs;
	}
	
	/**
	 * Build a new CellLayout object from the data of the TableCell object. <br>
	 * @param tc
	 * @return	The new CellLayout
	 */
	protected CellLayout toCellLayout(TableCell tc){
		CellLayout cl = new CellLayout();
		
		// Every layout is anchored at the left top.
		cl.setAnchor(CellAnchor.citLeftTop);
		cl.setFont(tc.font);
		cl.setText(tc.text);
		// The match flag is computed only when the cell has a registered style. It compares the
		// cell's own font with that style.
		if (tc.getStyleIndex()>=0){
			cl.setStyleMatched(
					styleMatches(tc.font, 
							cellStyles.get(tc.getStyleIndex()))
					);	
		}
		
		// -1 means no background colour, and the layout keeps its default.
		if (-1 != tc.getBackgroundColor()){
			cl.setBackgroundColor(tc.getBackgroundColor());
		}
		cl.setColSpan(tc.getColSpan());
		cl.setRowSpan(tc.rowSpan);
		cl.setAlignment(tc.getAlignment());
		cl.setCellType(tc.cellType);
		cl.setVerticalAlignment(tc.getVerticalAlignment());
		cl.setWidth(tc.getWidth());
		cl.setHeight(tc.height);
		if (tc.cellType == CellType.img){
			cl.setImage(tc.image);
		}
		
		return cl;
	}
	
	/**
	 * Find the current style in the CellStyle list; <br>
	 * If the style could be found, return the index; <br>
	 * If the style were not found, add it to the CellStyle list, and return the new index;
	 * @param fontStyle
	 * @return	The index in the CellStyle list
	 */
	protected int findOrAddStyle(FontStyle fontStyle){
		int cellStyleSize = cellStyles.size();
		// Linear search returning the first matching style; only when none matches is a new one
		// appended.
		for (int i=0;i < cellStyleSize; i++){
			CellStyle cellStyle = cellStyles.get(i);
			
			if (styleMatches(fontStyle, cellStyle)){	
				return i;
			}
		}
				
		//NOT FOUND, ADD THIS ONE:
		CellStyle cellStyle = toCellStyle(fontStyle);
		
		cellStyles.add(cellStyle);
		
		return cellStyles.size()-1;
	}
	
	/**
	 * Verify if the input style object matches a CellStyle object
	 * @param fontStyle
	 * @param cellStyle
	 * @return	true if they match
	 */
	protected boolean styleMatches(FontStyle fontStyle, CellStyle cellStyle){
		if (fontStyle.getStyleFlags() != cellStyle.getStyleFlags()){
			return false;
		}
		if (fontStyle.getAlignment() 
				!= cellStyle.getAlignment() ){
			//ALIGNMENT
			return false;
		}
		if (fontStyle.getFontSize() != cellStyle.getFontSize()){
			//FONT SIZE
			return false;
		}
		
		// Colours are compared as HTML strings. An unset font colour therefore matches a style
		// whose colour is explicitly "#000000".
		String strTempFontColor = "#000000";
		if (fontStyle.getColor() >= 0){
			strTempFontColor = ColorUtils.toHtmlColor(
					fontStyle.getColor());
		}
		if (! strTempFontColor.equals(cellStyle.getFontColor()) ){
			//FONT COLOR
			return false;
		}	
		String strTempFacename = "";
		if (fontStyle.getFaceIndex()>=0){
			strTempFacename = this.faceNames.get(fontStyle.getFaceIndex());
		}
		if (! strTempFacename.equals(cellStyle.getFaceName())){
			//FACE NAME
			return false;
		}
		
		return true;
	}	
	
	/**
	 * Fill rowspan cell values <br>
	 * 
	 * If a cell has a rowspan setting, the following rows with a positive height <br>
	 * get a space-hold copy of it.<br>
	 * @throws Exception 
	 * 
	 */
	protected void fillRowSpanCells() throws Exception
	{
		calculateHide();
		
		// Sheet bounds are read once, before any cells are inserted.
		long intSheetWidth 	= sheetWidth;
		long intSheetHeight = sheetHeight; 
		
		SheetCell exSC;			//The cell being checked
		
		int r, c;
		
		for (r=0; r< intSheetHeight; r++){	//Loop all row
			for (c=0; c<intSheetWidth; c++){	//Loop all column
				
				//Check the cell in order to know the setting of rowspan.
				exSC = sheet.getCell(c, r);
				// Space-hold cells are skipped so copies placed in later rows are not expanded
				// again when the scan reaches those rows.
				if (null == exSC.getValue() 	//NULL VALUES
					|| exSC.getCellType() == CellType.spaceHold	 //Space hold cell
					|| exSC.getRowSpan() <=1		//NO ROWSPAN SETTING, so just skip.
					){
					continue;
				}
				int t;
				// Copies stop at the end of the span or at the last row in rowInfos, whichever
				// comes first.
				for (t=r+1;t<r+exSC.getRowSpan() && t<rowInfos.length;t++){
					//Only the rows with a positive height get a space-hold cell
					if (rowInfos[t].getHeight() > 0){
						SheetCell thisSC = (SheetCell)exSC.clone();
						thisSC.setCellType(CellType.spaceHold);
						thisSC.setValue("");
						// The copy keeps the remaining span. A cell in row 2 with rowspan 3 gives
						// row 3 a span of 2 and row 4 a span of 1.
						thisSC.setRowSpan(r + exSC.getRowSpan() -t);
						
						sheet.setCell(
								c,	//column index
								t,	//row index
								thisSC);
					}
				}
			}	//END OF for (c=0; c<intSheetWidth; c++)
		}	//END OF for (r=0; r< intSheetHeight; r++)
		
		// The layout is updated and calculateHide runs again after the inserted cells.
		updateLayout();
		calculateHide();
		
		return;
		
	}	//END OF .fillRowSpanCells();	
}

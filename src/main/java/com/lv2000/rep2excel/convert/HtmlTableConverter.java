/*
 * Converts an HTML report, already split into page ranges, into a sheet grid by working through
 * the pages in batches. convert drives the loop. Each pass calls parseRows, which takes the
 * following pages whose column layout matches the first one and scans their tags with the shared
 * cursor. It places each cell into the inherited grid through finishCell. convert then fills row
 * spans, adds page breaks and column spans, and hands the batch to resultBuilder. The cursor, file
 * and option fields are inherited state, and convert sets them before any parsing.
 */
package com.lv2000.rep2excel.convert;

import com.lv2000.rep2excel.convert.runtime.AppConfig;
import com.lv2000.rep2excel.core.model.font.FontStyle;
import com.lv2000.rep2excel.core.model.layout.MergeRegion;
import com.lv2000.rep2excel.core.model.layout.CellLayout;
import com.lv2000.rep2excel.core.model.ConvertOptions;
import com.lv2000.rep2excel.core.model.TableCell;
import com.lv2000.rep2excel.core.model.ImageInfo;
import com.lv2000.rep2excel.core.model.PageRange;
import com.lv2000.rep2excel.core.model.ColumnSpan;
import com.lv2000.rep2excel.core.HtmlCursor;
import com.lv2000.rep2excel.util.exception.ConversionException;
import com.lv2000.rep2excel.util.hfb.Hfb;

import java.util.ArrayList;

public class HtmlTableConverter extends HtmlTableParser{

	public HtmlTableConverter(String dumpDir, String sourcePath,
			boolean breakOnNewline, String cookie, boolean remoteDebug) {
		super(dumpDir, sourcePath, breakOnNewline, cookie, remoteDebug);
	}

	/**
	 * Copies the options into inherited fields and opens output sized by the page count. It then
	 * loops over batches: rowsStart grows by the pages the previous batch consumed, and parseRows
	 * returns how many it took, until every page is used. Progress runs from 1000 toward 9000 in
	 * thirds per batch. With 4 pages and a first batch of 2, it reports 1000, 2333 and 3666. The
	 * page writer is finished only after the last batch.
	 */
	@Override
	public Object convert(ConvertOptions options,
			ArrayList<PageRange> pages,
			HtmlCursor cursor, Hfb file, String targetFile)
					throws Exception {
		this.cursor=cursor;
		this.file=file;
		
		filePath=options.getFilePath();
		sheetName=options.getSheetName();
		headerRows=options.getHeaderRows();
		scale=options.getScale();	
		autoFit=options.getAutoFit();
		wrapText=options.getWrapText();
		indent=options.getIndent();	
		pageBreak=options.isPageBreak();
		format=options.getFormat();
		
		//getting ConvertOptions values--finish
		
		this.initOutput(options.getOutputFormat(), pages.size(),targetFile);
		
		//Process starting..		
		int rowsEnd=0;
		int rowsStart=0;
	
		boolean init=false;

			do{
				// rowsEnd is zero on the first pass, so the first batch starts at page 0.
				rowsStart+=rowsEnd;
				int pageStart=1000+(int)(rowsStart*8000.0f/pages.size());
				setProgress(pageStart);
				checkCancelled();	
				currentRow=rowsStart;
				grid.reset();
				// Tables are set up once, from the full page list, before the first parse only.
				if(!init){
					init=true;
					initTables(pages);
				}
				
				AppConfig.getInstance().flush();
				rowsEnd=parseRows(rowsStart,pages);	

				int pageEnd=1000+(int)(((float)rowsStart+rowsEnd)/pages.size()*8000.0f);
				setProgress(pageStart+(pageEnd-pageStart)/3);
				// lastPage is true when this batch reaches the final page range.
				lastPage=rowsStart+rowsEnd==pages.size();
				fillRowSpanCells();
				
				setNeedsRefresh(false);				
				
				if(pageBreak){
					// The break from addPageBreak is applied only when the options are not
					// compact.
					int pb_end=addPageBreak(null);
					if(!options.isCompact()){
					   applyPageBreak(null,pb_end);
					}
				}
				setProgress(pageStart+(pageEnd-pageStart)*2/3);

				AppConfig.getInstance().flush();
				ArrayList<ColumnSpan>	columns= createColumnSpans();

				applyColumnSpans(columns,rowsStart);
				applyPageBreaks(pages,rowsStart,columns);
				
				resultBuilder.addPage(rowsStart,columns);

			}while ((rowsEnd+rowsStart)<pages.size());
			
			
		
		//now in conversion/finishing
		this.pageWriter.finish();
		
		AppConfig.getInstance().flush();
		return resultBuilder.build();
	}
	//state of the cell being parsed
	class CellState {
		public TableCell cell=null;
		/**
		 * Next grid column that finishCell tries for the current row; it is reset to 0 on each tr.
		 */
		public int nextColumn=0;
		/**
		 * Set between a td and the finishCell that closes it; text is collected and finishCell
		 * places a cell only while it is set.
		 */
		public boolean inCell=false;
	}

	//compares two column layouts by matching their accumulated widths
	private boolean hasSameSpans(ArrayList<ColumnSpan> cols,
			ArrayList<ColumnSpan> cols2) {
		// Walks both width lists with a running sum each. When the sums differ, the smaller side
		// absorbs the following widths, in at most two rounds, until it reaches the other. A
		// mismatch after that returns false, and running out of either list ends the walk with
		// true. Example: widths [10,20] and [10,5,15] match at 10 and then at 20 (5+15), giving
		// true.
		int i=0;
		int ii=0;
		boolean result=true;

		while(i<cols.size() && ii<cols2.size()){

			ColumnSpan sc1=cols.get(i);
			ColumnSpan sc2=cols2.get(ii);

			int Span1=sc1.getWidth();
			int Span2=sc2.getWidth();

			if(Span1>Span2){
				ii++;
				while(ii<cols2.size()){
					Span2+=cols2.get(ii).getWidth();
					if(Span1<=Span2) break;
					ii++;
				}
			}else if(Span1<Span2){
				i++;
				while(i<cols.size()){
					Span1+=cols.get(i).getWidth();
					if(Span1>=Span2) break;
					i++;
				}
			}

			if(Span1!=Span2){
				if(Span1>Span2){

					ii++;
					while(ii<cols2.size()){
						Span2+=cols2.get(ii).getWidth();
						if(Span1<=Span2) break;
						ii++;
					}
				}else
				if(Span1<Span2){
					i++;
					while(i<cols.size()){
						Span1+=cols.get(i).getWidth();
						if(Span1>=Span2) break;
						i++;
					}
				}
			}

			if(Span1!=Span2){
				result=false;
				break;
			}

			i++;ii++;
		}
		return result;
	}
	/**
	 * Gathers, from start on, the pages whose total width and spans match the first page, and
	 * compacts their used column indexes. It parses every tag of those pages into the grid, then
	 * sets each row's table number and each column's start and width. Returns the count from
	 * countTables, which convert uses as the number of pages consumed.
	 */
	private int parseRows(int start,
			ArrayList<PageRange> pages) throws Exception {
		int columns=0;
		ArrayList<Integer> columns_map=new ArrayList<Integer>();
		ArrayList<ArrayList<ColumnSpan>>	htmlColumns=new ArrayList<ArrayList<ColumnSpan>>();
		int	structureChangesPage=pages.size()-start;
		//Process1: find the following pages with the same structure
		int singlePageWidth=0;
		// A page that differs from the first stops the scan; structureChangesPage is then the
		// number of matching pages before it.
		for(int i=start;i<pages.size();i++){

			long pageOffset=pages.get(i).getStart();
			long pageEnd=pageOffset+pages.get(i).getLength();

			int colCnt=countColumnsInRow(pageOffset,pageEnd);


			if(colCnt>columns){	//save the maximum columns
				columns=colCnt;
				while(columns_map.size()<columns+1) columns_map.add(0);
			}

			//process single row
			ArrayList<ColumnSpan> cols=new ArrayList<ColumnSpan>();
			collectColumnWidths(pageOffset, pageEnd, cols, colCnt);

			//check if the current width is same to first page
			int w_page=0;
			for(ColumnSpan col:cols) w_page+=col.getWidth();
			if(i==start)
				singlePageWidth=w_page;
			else{
				//check the cols's structure
				boolean status=false;
				if(w_page!=singlePageWidth) status=false;
				else status=hasSameSpans(htmlColumns.get(0),cols);
				if(!status){
					structureChangesPage=i-start;
					break;
				}
			}

			// Marks every column index used by any page; a negative index throws ERR:03004.
			for(int j=0;j<cols.size();j++){
				if(cols.get(j).getIndex()>=columns_map.size()){
					while(columns_map.size()<cols.get(j).getIndex()+1) columns_map.add(0);
				}
				int c=cols.get(j).getIndex();
				if(c<0) throw new ConversionException("[ERR:03004]"+"Run into excetion, please report the bug to vender and attach the html source file. ArrayIndexOutOfBoundsException, col="+j);
				columns_map.set(c, 1);
			}
			htmlColumns.add(cols);

		}//end loop

		int tables=countTables(pages,structureChangesPage,start);
		tableTotal=tables;
		//Init the columns mapping to TableLayout;
		int k=0;

		// Renumbers used columns consecutively and marks unused ones -1, and the slot at columns
		// gets k+1. Example: 4 columns with 0, 2 and 3 used gives [0,-1,1,2,4].
		for(int x=0;x<columns;x++)
			if(columns_map.get(x)==1)
				columns_map.set(x, k++);
			else
				columns_map.set(x, -1);
		columns_map.set(columns, k+1);

		int totalColumns=k;

		grid.setColumnCount(totalColumns);
		int currow=-1;
		int[] tableslastrows=new int[tableTotal];
		for(int i=0;i<tableTotal;i++) tableslastrows[i]=-1;
		CellLayout emptyCell=toCellLayout(new TableCell());//emptycell;

		//grid rows loop, because is same structure, fill to this grid directly
		for(int t=0;t<tableTotal;t++){

			//start table loop
			long offset=pages.get(t+start).getStart();
			long offsetEnd=pages.get(t+start).getStart()+pages.get(t+start).getLength();
			// The very first page is read from offset 0, so content before its range is also read.
			if((t+start)==0) offset=0;
			//change the columns-map
			ArrayList<ColumnSpan> cols=htmlColumns.get(t);

			// Swaps each span's raw index for its compacted one.
			for(int ii=0;ii<cols.size();ii++){
				int col=cols.get(ii).getIndex();
				cols.get(ii).setIndex(columns_map.get(col));
			}	
			CellState state=new CellState();

			state.cell=new TableCell();
			FontStyle style=new FontStyle();
			int lastr=currow;
			cursor.seek(offset);
			// While a nested table is open inside a cell, its tr and td tags are ignored until its
			// closing table tag.
			boolean hasOtherTable=false;
			while(cursor.position()<offsetEnd){

				long pos1=cursor.position();	//check the position to loop
				if(cursor.isTagOpen()){
					cursor.skipLiteral("<");
					long tagName=cursor.readName();

					if(file.strEqualsIgnoreCaseCombine(tagName, "tr")){
						//next row
						if(!hasOtherTable){
							finishCell(state,style,currow,cols);
							currow++;
							state.nextColumn=0;
							if(currow>tableslastrows[t]) tableslastrows[t]=currow;							
						}
						cursor.skipPast(">");
					}
					else
						if(file.strEqualsIgnoreCaseCombine(tagName, "td")){
							//new Cell finish the last and start a new cell;
							if(!hasOtherTable){
								finishCell(state,style,currow,cols);
								state.cell.reset();
								state.inCell=true;
								style.reset();
								readCellAttributes(state.cell,columns);
							}
							else
								cursor.skipPast(">");	//skip the tag
						}
						else
							if(file.strEqualsIgnoreCaseCombine(tagName, "p")){
								//p for rtf
								readCellAlignment(state.cell);
							}
							else
								if(file.strEqualsIgnoreCaseCombine(tagName, "font")){
									//font property
									readFontTag(style);	
								}	
								else
									if(file.strEqualsIgnoreCaseCombine(tagName, "b")){
										style.setBold(true);
										cursor.skipPast(">");
									}
									else
										if(file.strEqualsIgnoreCaseCombine(tagName, "img")){
											//image
											ImageInfo image=new ImageInfo();
											readImageAttributes(image);
											applyImage(state.cell,image);
										}
										else
											if(file.strEqualsIgnoreCaseCombine(tagName, "table")){
												//nested table inside a cell
												if(state.inCell) hasOtherTable=true;
												cursor.skipPast(">");
											}
											else
												if(file.strEqualsIgnoreCaseCombine(tagName, "br")){
													// A break adds a newline or a space only after some
													// text, and textLength counts it as one character.
													if(state.cell.text!=null){
														if(this.breakOnNewline)
															state.cell.text+="\n";
														else
															state.cell.text+=" ";
														state.cell.textLength++;	//textLength add 1 for space and newline char
													}
													cursor.skipPast(">");

												}
												else if(file.strEqualsIgnoreCaseCombine(tagName, "base")){
													//parse base tag.
													readBaseTag();
												}
												else if(file.strEqualsIgnoreCaseCombine(tagName, "script")){
														//skip js script for text
														cursor.skipPast("</script>");

												}
												else cursor.skipPast(">");
				}
				else
					if(cursor.startsWith("</")){

						cursor.skipLiteral("</");
						long tagName=cursor.readName();
						cursor.skipPast(">");


						if(file.strEqualsIgnoreCaseCombine(tagName, "td")){
							//td
							if(!hasOtherTable) finishCell(state,style,currow,cols);
						}
						else
							if(file.strEqualsIgnoreCaseCombine(tagName, "table")){
								//table: the closing tag of a nested table leaves its cell open
								if(!hasOtherTable) finishCell(state,style,currow,cols);
								hasOtherTable=false;
							}else
								if(file.strEqualsIgnoreCaseCombine(tagName, "tr")){
									if(!hasOtherTable)finishCell(state,style,currow,cols);
								}
					}
					else
						if(cursor.startsWith("<!--")){
							//comment
							cursor.skipLiteral("<!--");
							long p=cursor.position();
							cursor.skipPast("->");
							long p2=cursor.position();
							// The 3 drops the closing "-->" when skipPast leaves the cursor just
							// after "->": for "<!--ab-->", p2 is p+5 and the length is 2, giving
							// "ab".
							handleComment(file.getString(p, (int)(p2-p-3)));
						}
						else
							if(cursor.startsWith("<![CDATA[")){
								//skip cdata
								cursor.skipLiteral("<![CDATA[");
								cursor.skipPast("]]>");

							}
							else
								if(cursor.startsWith("<?")||cursor.startsWith("<!")){
									cursor.skipPast(">");
								}
								else{
									cursor.skipWhitespace();
									long pos=cursor.position();
									// indexOf gives the distance to the next tag, and textLength
									// grows by that raw length, before trimming, collapsing and
									// unescaping.
									long spaceLength=cursor.indexOf("<");
									// Text outside an open cell is dropped.
									if(spaceLength>0 && state.inCell){
										state.cell.textLength+=spaceLength;										
										String txt=file.getString(pos, (int)spaceLength);
										txt=unescapeText(collapseSpaces(txt.trim()));

										if(state.cell.text==null) {
											state.cell.text=txt;
										}
										else state.cell.text+=txt;

									}
								}

				// Each pass must move the cursor; otherwise ERR:03003 stops what would be an
				// endless loop.
				if(pos1==cursor.position())	//there must have a change.
					throw new ConversionException("[ERR:03003]"+"Failed to parse the file because of a bug(Endless Loop), please contact support@converter.example.");
			}

			// Pads the rows this table added. columnsFull counts the leading occupied columns in
			// its first new row. Before that point, vacant slots get the empty layout. From there
			// on, every slot must be vacant, or ERR:03002 is thrown, and each is filled.
			if(currow>lastr){

				//fill grid by empty grid-layout;

				int	rowspan=currow-lastr;
				lastr++;
				int columnsFull=0;
				while(true){
					if(columnsFull==this.grid.getColumnCount()) break;
					if(this.grid.isOccupied(columnsFull,lastr)) columnsFull++;
					else break;
				}
				for(int col1=0;col1<columnsFull;col1++){
					for(int row1=lastr;row1<lastr+rowspan;row1++){
						if(!grid.isOccupied(col1, row1))
							grid.put(col1, row1, emptyCell);
					}
				}
				for(int col1=columnsFull;col1<grid.getColumnCount();col1++){
					for(int row1=lastr;row1<lastr+rowspan;row1++){
						if(grid.isOccupied(col1, row1))
							throw new ConversionException("[ERR:03002]"+"Error found when parse the table. More info:page "+(start+t));
						grid.put(col1, row1, emptyCell);
					}
				}
			}
		}
		//no more data
		finishTables();

		// Only when one batch holds all pages: rows with no text, but with some empty non-null
		// text, have all their texts set to null.
		if(tables==pages.size()){

			//clear the empty texts of rows without any text
			for(int y=0;y<this.rowCount;y++){
				boolean hasText=false;
				boolean sameRow=false;
				for(int x=0;x<this.columnCount;x++){
					if(grid.cellAt(y, x).getTextLength()>0){
						hasText=true;
						break;
					}else if(grid.cellAt(y, x).getText()!=null && grid.cellAt(y, x).getTextLength()==0)
						sameRow=true;
				}
				if(!hasText && sameRow)
					for(int x=0;x<this.columnCount;x++)
						grid.cellAt(y, x).setText(null);
			}
		}
		this.finishRows();
		this.finishColumns();

		//after tables,the rows needs refresh:
		int start1=0,end1=0;
		// Tags each row with its table index. Example: last rows [2,5] put rows 0 to 2 in table 0
		// and rows 3 to 5 in table 1.
		for(int x=0;x<tableTotal;x++){
			if(x>0) start1=tableslastrows[x-1]+1;
			end1=tableslastrows[x];
			for(int y=start1;y<=end1;y++) this.rowSpans[y].setRow(x);
		}
		//colspan modified
		for(int x=0;x<columns+1;x++){
			int y=columns_map.get(x);
			if(y>=0 && y<totalColumns) this.columns[y].setStart(x);
		}

		// Widths are the gaps between starts, with the last reaching to columns. Example: starts
		// 0, 2 and 3 with 4 columns give widths 2, 1 and 1.
		for(int x=0;x<totalColumns-1;x++){
			this.columns[x].setWidth(this.columns[x+1].getStart()-this.columns[x].getStart());
		}
		this.columns[totalColumns-1].setWidth(columns-this.columns[totalColumns-1].getStart());

		return tables;
	}
	/**
	 * Replaces the cell's size and text with the image's, then lets the cell recompute its size.
	 */
	private void applyImage(TableCell cell, ImageInfo image) {
		cell.height=image.height;
		cell.width=image.width;
		cell.text=image.text;
		cell.updateSize();
	}
	/**
	 * Places the open cell, if any, into the grid, then always closes it, at the row and at the
	 * first free column from nextColumn on.
	 */
	private void finishCell(CellState state, FontStyle style, int row, ArrayList<ColumnSpan> cols)  throws Exception{
		if (state.inCell){
			//text
			state.cell.setStyle(findOrAddStyle(style));
			state.cell.font=style;
			// An empty cell with a set font size keeps an empty string rather than null, which the
			// empty-row cleanup in parseRows looks for.
			if(state.cell.text==null && style.getFontSize()!=-1) state.cell.text="";
			int col,pos;

			int gridColumns=grid.getColumnCount();
			pos=state.nextColumn;

			//skip positions already taken by spanning cells
			while(true){
				if(pos>=gridColumns) break;
				if(this.grid.isOccupied(pos, row))
					pos++;
				else
					break;
			}
			state.nextColumn=pos+1;
			int width=0; int colspan;
			col=pos;
			int columnCount=cols.size();
			// col is clamped to the last span, then moved back to the span that starts at or
			// before pos.
			if(col>=columnCount)col=columnCount-1;
			while( cols.get(col).getStart()>pos)
				col--;
			// colspan is the number of grid columns from pos to the start of the span
			// getColSpan() spans later, or to the grid end if there is none. Example: starts 0, 2
			// and 3, pos 0 and a span count of 1 give 2; width then sums those span widths.
			if(col+state.cell.getColSpan()<columnCount){
				colspan=cols.get(col+state.cell.getColSpan()).getStart()-pos;
			}
			else colspan=gridColumns-pos;

			for(int i=0;i<state.cell.getColSpan();i++) {
				if(col+i<cols.size()) 
					width+=cols.get(col+i).getWidth();
			}
			int rowspan=state.cell.rowSpan;

			MergeRegion rg=null;
			if(colspan>1 || rowspan>1)
				rg=new MergeRegion(row,pos);

			state.cell.height=width;
			state.cell.setColSpan(colspan);
			// The anchor slot gets the cell's layout, and the other covered slots get the merge
			// region, which is null for a one-slot cell.
			for(int i=0;i<colspan;i++)
				for(int j=0;j<rowspan;j++){
					if(j==0 && i==0) grid.put(pos+i, row+j, toCellLayout(state.cell));
					else
						grid.put(pos+i, row+j, rg);
				}
		}

		state.inCell=false;
	}
}

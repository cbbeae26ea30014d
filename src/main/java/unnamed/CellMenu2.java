/*
 * Shows a grid menu of text cells. parse reads a section's options and cell texts into a
 * rows-by-columns array, draw paints the header, highlight, grid lines and cells while scrolling
 * the selection into view, getSize moves or activates the selection by key, and transform turns
 * pointer taps into those keys or cell picks. All of them share one row-major selected index. When
 * a cell is chosen, prefix plus its text goes to MainCanvas4.sendMessage and the menu removes
 * itself from the controller's menu stack. parse must run first, and draw sets headerHeight and
 * the offsets that transform's hit test uses.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class CellMenu2 implements Renderer4 {
  /**
   * Set by draw and read by transform, so tap hit-testing uses the layout of the last drawn frame.
   */
  public int headerHeight;

  private char align;
  /**
   * selected is row-major: row = selected / columns, column = selected % columns. offsetX also
   * holds the centering margin set by parse.
   */
  private int selected, 
      columns, 
      rows, 
      offsetX, 
      offsetY, 
      totalWidth, 
      rowHeight;
  private boolean noFocus, 
      drawLines, 
      skipFirst,
      rowMode;

  private String prefix;

  /**
   * Pixel width of each column; columnOffset sums these to find a column's left edge.
   */
  private int[] columnWidths;

  private ListItem9 header, 
    cells[][];

  private int bgIndex = -1;
  public String[] softKeys;

  static {
    MultiME.classLoaded("pi");
  }

  public CellMenu2() {
    prefix = "";
    rowHeight = MainCanvas4.fontHeight;
    align = 'l';
    noFocus = false;
    skipFirst = false;
    drawLines = true; 
  }

  // Reads the layout options and the cell texts of a menu section.
  public final boolean parse(String section) {
    int end = section.indexOf('>');

    // Options are read as parenthesised groups between index 6 and the first '>'. When no ')' is
    // left, j is -1 and i becomes 0, which ends the loop.
    for (int i = 6, j; i > 0 && i < end; i = j + 1) {
      j = section.indexOf(")", i);

      if (section.startsWith("(c:", i)) {
        String s = section.substring(i + 3, section.indexOf(')', i));
        int k = s.indexOf('|');

        // The text inside (c:...) is split at its first '|' into the two parts handed to
        // parseSection.
        softKeys = Controller.parseSection(s.substring(0, k), s.substring(k + 1));
      }
      else if (section.startsWith("(cells:", i)) {
        String tmp = section.substring(i + 7, section.indexOf(")", i));
        int sepi = tmp.indexOf('*');

        rows = Integer.parseInt(tmp.substring(0, sepi));
        columns = Integer.parseInt(tmp.substring(sepi + 1));
        // For "(cells:3*4)", rows is 3 and columns is 4, and every column starts at twice
        // textWidth.
        cells = new ListItem9[rows][columns];                
        columnWidths = new int[columns];

        for( int k = 0 ; k < columnWidths.length ; k ++ )
           columnWidths[k] = 2 * MainCanvas4.textWidth;
      }
      else if (section.startsWith("(x:", i)) {
        prefix = section.substring(i + 3, section.indexOf(')', i));
      }
      else if (section.startsWith("(sel:", i)) {
        selected = Integer.parseInt(section.substring(i + 5, section.indexOf(")", i)));

        // A too-large start index is clamped to the last cell, e.g. 11 for a 3*4 grid.
        if( selected > rows * columns - 1 )
          selected = rows * columns - 1;
      }
      else if (section.startsWith("(align:", i)) {
        align = section.charAt(i + 7);
      }
      else if (section.startsWith("(spl:", i)) {
        String s = section.substring(i + 5, section.indexOf(")", i));
        int j2 = s.indexOf('*');

        int index = Integer.parseInt(s.substring(0, j2)),
            size = Integer.parseInt(s.substring(j2 + 1));

        // Needs an earlier (cells:) option, since columnWidths is created there. For "(spl:1*6)",
        // column 1 gets textWidth*6/2, three times textWidth.
        columnWidths[index] = MainCanvas4.textWidth * size / 2;
      }
      else if (section.startsWith("(row)", i)) {
        rowMode = true;
      }
      else if (section.startsWith("(noFocus)", i)) {
         noFocus = true;
      }
      else if (section.startsWith("(noFirst)", i)) {
         // Needs columns to be set already. It only moves the selection when it is 0, shifting it
         // to the first cell of the second row.
         skipFirst = true;
         if( selected == 0 )
           selected += columns;
      }
      else if (section.startsWith("(noline)", i)) {
        drawLines = false;
      }
      else if( section.startsWith("(bg)", i) ){         
          bgIndex = -1;         
      }
    }
    
    if( columns == 0 || rows == 0 )
        return false;

    // Example: on a 240-pixel screen, a total of 200 gives offsetX 120-100=20. A total of 300 with
    // widths 100 and 200 scales them to 80 and 160 and fills the screen.
    totalWidth = 0;
    for( int k = 0 ; k < columnWidths.length ; k ++ )
        totalWidth += columnWidths[k];
    
    if( totalWidth < MainCanvas4.screenWidth ){
        offsetX = MainCanvas4.screenWidth / 2 - totalWidth / 2;
    }
    else{
        for( int k = 0 ; k < columnWidths.length ; k ++ )
            columnWidths[k] = columnWidths[k] * MainCanvas4.screenWidth / totalWidth;
        
        totalWidth = MainCanvas4.screenWidth;
    }

    int i = end + 1;

    // Unless cell data starts right after '>' with "|[", the text up to the next '|' becomes the
    // header.
    if (!section.startsWith("|[", end + 1)) {
      i = section.indexOf("|", i);
      header = new ListItem9();
      String line = section.substring(end + 1, i);
      header.setText(line, 0, 1000, '9','9');
    }

    // The remainder is split on '/' into row lines.
    TextUtil3.setSource(section, i, "/");
    Vector lines_array = new Vector();
    String line;

    while ((line = TextUtil3.nextToken()) != null) {
      lines_array.addElement(line);
    }

    line = null;

    int line_index = 0;
    int j = 0;

    // Only the first rows lines are used. Rows with no line, and cells with no token, stay null
    // and are skipped when drawing and hit-testing.
    for (line_index = 0; line_index < rows && line_index < lines_array.size(); line_index++) {
      if ((line = (String)lines_array.elementAt(line_index)).length() > 0) {
        int cell_index = 0;
        // Tokenising starts at index 1, so each line's first character is passed over.
        TextUtil3.setSource(line, 1, "|");

        do {
          String token = TextUtil3.nextToken(); 

          if (token == null) {
            break;
          }

          // An empty token leaves the cell null but still advances cell_index, so later cells keep
          // their column.
          if (token.length() > 0) {
            ListItem9 cell = new ListItem9();

            // For a token like "[id]label", the bracketed part is stored in text before the rest
            // goes to setText; getSize sends text after prefix.
            if (token.charAt(0) == '[') {
              int j3 = token.indexOf(']');
              cell.text = token.substring(1, j3);
              token = token.substring(j3 + 1);
            }

            cell.setText(token, 0, 1000, '9', '9');

            cells[line_index][cell_index] = cell;

            cell.maxWidth = columnWidths[cell_index];

            // rowHeight starts at the font height and grows to the tallest cell, so every row
            // shares one height.
            if (rowHeight < cell.height) {
              rowHeight = cell.height;
            }
          }
          cell_index++;
        }
        while (cell_index < columns);
      }
    }

    if (softKeys == null) {
      softKeys = Controller.parseSection("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
    }

    return true;
  }

  /**
   * Every branch returns -1000. Action 1 moves up a row and wraps to the bottom. Example, 3*4
   * grid: up from 2 gives 4*2+2=10.
   */
  public final int getSize(int key) {
    int gameKey;

    if ((gameKey = MainCanvas4.toGameAction(key)) == 1) {
      if (selected >= columns) {
        selected -= columns;
      }
      else {
        selected = columns * (rows - 1) + selected;
      }

      // With skipFirst the first row is never selectable. Up from 5 reaches 1, which lands on 9 in
      // the bottom row.
      if( skipFirst && selected < columns )
         selected = columns * (rows - 1) + selected;
    }
    else if (gameKey == 6) {
      if (selected < columns * (rows - 1)) {
        selected += columns;
      }
      else {
        // Down from the bottom row wraps to the same column in the top row: 10 % 4 = 2.
        selected %= columns;
      }
      
      if( skipFirst && selected < columns )
         selected += columns;
      
    }
    else if (gameKey == 2) {
      selected--;

      if (selected < 0) {
        // Left from 0 wraps to the last cell, 11 in a 3*4 grid. Right from the last cell wraps to
        // 0.
        selected = columns * rows - 1;
      }
       
       if( skipFirst && selected < columns )
          selected = columns * (rows - 1) + selected;
    }
    else if (gameKey == 5) {
      selected++;

      if (selected > columns * rows - 1) {
        selected = 0;
      }
        
      if( skipFirst && selected < columns )
          selected += columns;
    }
    else if( gameKey == 8 || key == -6 ){
      if (rowMode) {
        // In row mode, the first cell of the selected row that has text is sent, whichever column
        // is selected.
        int l = selected / columns;
        for (int k = 0; k < cells[l].length; k++) {
          if (cells[l][k] != null && cells[l][k].text != null) {
            MainCanvas4.sendMessage(prefix + cells[l][k].text);
            MainCanvas4.controller.menuStack.removeElement(this);
            return -1000;
          }
        }
        return -1000;
      }
      if( cells[selected / columns][selected % columns] != null && cells[selected / columns][selected % columns].text != null ){
        MainCanvas4.sendMessage(prefix + cells[selected / columns][selected % columns].text);        
        MainCanvas4.controller.menuStack.removeElement(this);
      }
    }
    else if( key == -7 ) {
        // Key -7, sent for the right button, reports prefix followed by "?" and closes the menu.
        MainCanvas4.sendMessage( prefix + "?" );
        MainCanvas4.controller.menuStack.removeElement( this );        
    }

    return -1000;
  }

  public final int[] transform(int pointer[]) {
    if (pointer != null) {
      if (MainCanvas4.isInLeftButton(pointer)) {
        MainCanvas4.pointerCurrent = null;
        getSize(-6);
        return null;
      }
      if (MainCanvas4.isInRightButton(pointer)) {
        MainCanvas4.pointerCurrent = null;
        getSize(-7);
        return null;
      }
      // 20-pixel squares at the top-right and lower-right corners act as up and down keys.
      if (MainCanvas4.isInRect(pointer, MainCanvas4.screenWidth - 20, 0, 20, 20)) {
        getSize(MainCanvas4.instance.getKeyCode(Canvas.UP));
        MainCanvas4.pointerCurrent = (null);
        return null;
      }
      if (MainCanvas4.isInRect(pointer, MainCanvas4.screenWidth - 20, MainCanvas4.screenHeight - 30, 20, 20)) {
        getSize(MainCanvas4.instance.getKeyCode(Canvas.DOWN));
        MainCanvas4.pointerCurrent = (null);
        return null;
      }

      // Cell bounds are rebuilt the same way draw places them, using headerHeight and the current
      // offsets. Rows are scanned top to bottom, and the first hit wins.
      int i2 = headerHeight;
      int k = 0;

      for (int i = 0; i < cells.length; i++) {
        for (int j = 0; j < cells[i].length; j++) {
          if (cells[i][j] != null) {
            int l;
            int i1 = offsetX + (l = columnOffset(j));

            if (align == 'r') {
              i1 += columnWidths[j] - cells[i][j].width;
            }
            else if (align == 'c') {
              i1 += columnWidths[j] / 2 - cells[i][j].width / 2;
            }

            if (MainCanvas4.isInRect(pointer, i1, offsetY + i2, cells[i][j].width, rowHeight)) {
              // A first tap only selects a cell; a tap on the cell already selected activates it
              // like key -6.
              if (selected != i * columns + j) {
                selected = i * columns + j;
              }
              else {
                getSize(-6);
              }

              return null;
            }
          }
        }

        i2 += rowHeight;
      }
    }

    return null;
  }

  public final byte selectIndex(Vector field) {
    return 0;
  }

  /**
   * Called on every draw with the selected cell's screen position. It moves the view 16 pixels per
   * frame until the cell fits. Offsets are clamped at 0 when scrolling back.
   */
  private void scroll(int x, int y) {
    if (x < 0) {
      offsetX += 16;

      if (offsetX > 0) {
        offsetX = 0;
      }
    }
    else if (x + columnWidths[selected % columns] > MainCanvas4.screenWidth) {
      offsetX -= 16;
    }

     
    // The top limit includes the header, and also one row under skipFirst, so those stay visible
    // above the selection.
    if( y <= (header == null ? 0 : header.height) + (skipFirst ? rowHeight : 0) ){
      offsetY += 16;
      
      if( offsetY > 0 )
          offsetY = 0;
    }
    // 22 pixels at the bottom are kept clear, matching the limit draw uses for visible rows.
    if( y + rowHeight > MainCanvas4.screenHeight - 22 )
      offsetY -= 16;
  }

  private int columnOffset(int column) {
    int j = 0;

    for (int i1 = 0; i1 < column; i1++) {
      j += columnWidths[i1];
    }

    return j;
  }

  public final void draw(Graphics g) {
  if( bgIndex == -1 )
    MainCanvas4.instance.drawTiled( g, "tou7", 0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight );

    int xPos = 0;
    int j = 0;
    headerHeight = header == null ? 0 : header.height;

    // Scrolling happens before drawing, so each frame moves the view one step toward the
    // selection.
    scroll(offsetX + columnOffset(selected % columns), offsetY + rowHeight * (selected / columns) + headerHeight);

    if (header != null && offsetY >= -headerHeight) {
      header.draw(g, 57, (MainCanvas4.screenWidth - header.width )/ 2, offsetY, false);
    }

    int k = 0;

    // k becomes the number of rows that fit. Example: offsetY 0, no header, rowHeight 20 and
    // screen height 160 give a limit of 138. k=7 reaches 140, so k is 6. If all rows fit, k ends
    // at rows+1 and is clamped below.
    for (k = 0; k <= rows; k++) {
      if (offsetY + headerHeight + rowHeight * k > MainCanvas4.screenHeight - 22) {
        k--;
        break;
      }
    }

    if (k > rows) {
      k = rows;
    }

    if( !noFocus ){
      int i1 = offsetX + columnOffset(selected % columns),
        j1;

      // The highlight is drawn only if the selected row starts above the last visible line.
      if ((j1 = offsetY + rowHeight * (selected / columns) + headerHeight) < offsetY + headerHeight + rowHeight * k) {
        g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
        g.setColor(0x21849C);
        
        if( rowMode ){
            g.fillRect( offsetX, j1, totalWidth + 7, rowHeight );
        }
        else{
            g.fillRect( i1, j1, columnWidths[selected % columns], rowHeight );
        }
      }
    }

    if (drawLines) {
      g.setClip(0, 0, MainCanvas4.screenWidth, MainCanvas4.screenHeight);
      g.setColor(0xFFFFFF);

      int i2 = offsetY + headerHeight;

      // k+1 horizontal lines and columns+1 vertical lines frame the visible rows.
      for (int k2 = 0; k2 <= k; k2++) {
        g.drawLine(offsetX, i2 + rowHeight * k2, offsetX + totalWidth, i2 + rowHeight * k2);
      }

      for (int k1 = 0; k1 <= columns; k1++) {
        g.drawLine(offsetX + columnOffset(k1), i2, offsetX + columnOffset(k1), i2 + rowHeight * k);
      }
    }

    int l1 = headerHeight;
    int l = 0;

    for (l = 0; l < cells.length; l++) {
      for (int i = 0; i < cells[l].length; i++) {
        if (cells[l][i] != null) {
          int xOffset;
          int i2 = offsetX + (xOffset = columnOffset(i));

          // Alignment applies only to cells narrower than their column; wider cells draw from the
          // column's left edge, and draw is told they overflow.
          if (cells[l][i].width < columnWidths[i]) {
            if (align == 'r') {
              i2 += columnWidths[i] - cells[l][i].width;
            }
            else if (align == 'c') {
              i2 += columnWidths[i] / 2 - cells[l][i].width / 2;
            }
          }
          
          cells[l][i].draw(g, 57, i2, offsetY + l1, cells[l][i].width > columnWidths[i]);
        }
      }

      l1 += rowHeight;
      // Stops once k rows are drawn, leaving l at the last drawn row for the down indicator.
      if ((header == null ? l1 >= rowHeight * k : l1 >= rowHeight * k + header.height)) {
        break;
      }
    }

    // offsetY below 0 means rows are scrolled off the top, so an animated dot is shown near the
    // top.
    if (offsetY < 0) {
      MainCanvas4.instance.drawSmallDot(g, MainCanvas4.screenWidth - 10, MainCanvas4.frameCounter % 4, 2);
    }

    // A dot near the bottom shows that rows remain below the last drawn one.
    if (l < cells.length - 1) {
      MainCanvas4.instance.drawSmallDot(g, MainCanvas4.screenWidth - 10, MainCanvas4.screenHeight - 30 - MainCanvas4.frameCounter % 4, 3);
    }

    if (softKeys != null) {
      // Only entries 1 and 3 of softKeys are shown as the two soft-key labels.
      MainCanvas4.instance.drawSoftkeys(g, softKeys[1], softKeys[3], false);
    }
  }

  // Re-runs the static initialisation.
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("pi");
  }

  public static void staticSuperCleaningRoutine() {
  }
}

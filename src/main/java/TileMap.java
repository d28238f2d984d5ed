/*
 * Parses a little-endian .sce map resource into the owning Level and this object's arrays, then
 * renders layers for a 128-pixel viewport. load buffers the whole resource, and readBody walks it
 * with the shared cursor readPos in fixed order: header (tile sizes, flags, layer count written to
 * the Level), image names and images, then layer grids, a tile-id grid and typed records, each
 * only when its flag bit is set. Drawing has two steps: buildLayerCache copies visible cells for a
 * pixel offset into layerCells, then drawLayer with the same offset draws their images;
 * setLayerFlags turns on wrap-around for both.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap{
    private Level owner;
    private InputStream stream;
    private int fileLength;
    private byte[] data;
    /**
     * Cursor into data shared by every read method; each moves it past the bytes it consumes, so
     * reads must follow the file's order.
     */
    private int readPos;
    /**
     * Each last* field holds the value most recently returned by the matching read method.
     */
    private byte lastByte;
    private short lastShort;
    private int lastInt;
    private String lastString;
    private short flags;
    public int[] layerWidths;
    public int[] layerHeights;
    private byte[][] tileIds;
    private int stringCount;
    /**
     * Image names from the last load; clear keeps them, so readStrings can spot a repeat and skip
     * reloading images.
     */
    private String[] strings;
    private short imageCount;
    public Image[] images;
    public boolean[] wrapX;
    public boolean[] wrapY;
    /**
     * Per-layer viewport cache indexed [column][row] of screen slots, holding a tile index or -1
     * for an empty slot.
     */
    public byte[][][] layerCells;
    private byte[][][] layerData;
    private byte lastCell;
    /**
     * Scratch counters: cache slot positions in buildLayerCache, pixel positions in drawLayer.
     */
    private int drawCol;
    private int drawRow;
    public int typeCount;
    /**
     * Typed record arrays, each indexed first by type and then by entry within that type.
     */
    public short[] typeFlags;
    public int[] typeFirst;
    public int[] typeCounts;
    public int[] typeSizes;
    public short[][] typeKeys;
    public short[][] typeValues;
    public byte[][] typeBytes;
    public short[][] typeShorts;
    public int[][] typeInts;
    public String[][] typeStrings;
	
    public TileMap(Level level){
        owner=level;
    }
    // 读取 .sce 地图文件
    public void load(String name){
        // The stream does not give the resource length, so the file is read once to count bytes
        // (kept in fileLength), then reopened and read into a buffer of that size.
        try{
            // 先数字节数
            stream=getClass().getResourceAsStream(name+".sce");
            fileLength = 0;
            while (stream.read() != -1) {
                fileLength ++;
            }
            stream.close();
            
            stream=getClass().getResourceAsStream(name+".sce");
            data=new byte[fileLength];
            new DataInputStream(stream).readFully(data);
            stream.close();
        }
        catch (IOException e){
            System.out.println(name+".sce not exist!");
            return;
        }
        readPos=0;
        readBody();
        // 解析完成后释放原始数据
        data=null;
    }
	
    // 清除所有图层数据
    public void clear(){
        layerWidths=null;
        layerHeights=null;
        tileIds=null;
        wrapX=null;
        wrapY=null;
        layerCells=null;
        layerData=null;
        typeFlags=null;
        typeFirst=null;
        typeCounts=null;
        typeSizes=null;
        typeKeys=null;
        typeValues=null;
        typeBytes=null;
        typeShorts=null;
        typeInts=null;
        typeStrings=null;
    }
    
    private byte readByte()
    {
        lastByte=data[readPos++];
        return lastByte;
    }
    
    // 小端读取两个字节
    private short readShort(){
        // + binds tighter than &, so each byte becomes its unsigned value 0-255; the low byte
        // comes first, so bytes 0x34, 0x12 give 0x1234, and values from 0x8000 come out negative
        // after the short cast.
        lastShort=(short)((data[readPos++]+256&0xff)+((data[readPos++]+256&0xff)<<8));
        return lastShort;
    }
    // 小端读取四个字节
    private int readInt(){
        // Same byte order over four bytes; a top byte of 0x80 or more makes the result negative.
        lastInt=(data[readPos++]+256&0xff)+((data[readPos++]+256&0xff)<<8)+((data[readPos++]+256&0xff) <<16)+((data[readPos++]+256&0xff)<<24);
        return lastInt;
    }
    
    // 读取定长、以 0 结尾的字符串
    private String readString(int length){
        // The field always consumes length bytes: with length 32 and a zero at index 5 the loop
        // reads 6 bytes and the skip adds 26. Bytes before the zero become the string in the
        // platform default encoding; with no zero all length bytes are used.
        byte[] array=new byte[length];
        int n;
        for(n=0;n<length;n++){ // 循环遍历每个元素
            array[n]=readByte();
            if(array[n]==0){
                readPos+=length-1-n;
                break;
            }
        }
        lastString=new String(array,0,n);
        return lastString;
    }

    // flags 低4位为图层标志，0x20 表示含瓦片属性，0x10 表示含类型数据
    private void readBody(){
        readHeader();
        readStrings();
        if((flags&0xf)!=0) {
            readLayers();
        }
        // Sections are read in this fixed order, and each is present only when its flag bit is
        // set.
        if((flags&0x20)==32) {
            readTileIds();
        }
        if((flags&0x10)==16) {
            readTypes();
        }
    }
    
    // 读取地图头
    private void readHeader(){
        // Width and height are read in pixels and turned into tile counts below: 320 pixels with
        // 16-pixel tiles gives 20.
        owner.widthTiles=readInt();
        owner.heightTiles=readInt();
        owner.tileWidth=readByte();
        owner.tileHeight=readByte();
        // Only 16 and 32 set a shift; any other tile size keeps whatever shift the Level already
        // held.
        if(owner.tileWidth==16) {
            owner.tileShiftX=4;
        }
        else if(owner.tileWidth==32) {
            owner.tileShiftX=5;
        }
        if(owner.tileHeight==16) {
            owner.tileShiftY=4;
        }
        else if(owner.tileHeight==32) {
            owner.tileShiftY=5;
        }
        owner.widthTiles=owner.widthTiles>>owner.tileShiftX;
        owner.heightTiles=owner.heightTiles>>owner.tileShiftY;
        flags=readShort();
        // layerCount is the number of set bits among the four low flag bits, so 0 to 4.
        owner.layerCount=0;
        if((flags&1)==1) {
            owner.layerCount+=1;
        }
        if((flags&2)==2) {
            owner.layerCount+=1;
        }
        if((flags&4)==4) {
            owner.layerCount+=1;
        }
        if((flags&8)==8) {
            owner.layerCount+=1;
        }
    }
    
    // 读取图片名（每个占32字节），与上次相同时跳过重新加载
    private void readStrings(){
        stringCount=readInt();
        String firstName=readString(32);
        // A repeat is found when the new first name equals either of the first two kept names; the
        // length check keeps a one-name list from being indexed at 1.
        if(strings!=null&&(firstName.equals(strings[0])||strings.length>1&&firstName.equals(strings[1]))){
            // Skips the remaining 32-byte names plus the 2-byte image count, leaving images as
            // loaded before.
            readPos+=(stringCount-1)*32+2;
            return;
        }
        strings=null;
        strings=new String[stringCount];
        strings[0]=firstName;
        for(int n=1;n<stringCount;n++) {
            strings[n]=readString(32);
        }
        imageCount=readShort();
        if(imageCount<0) {
            imageCount=0;
        }
        // 单图层时把图片切割成瓦片
        if(owner.layerCount==1){
            // Tile indexes assume a 256-px-wide sheet, giving n tiles per row (16 for 16-px
            // tiles). Cells past the image width stay null but are still counted, so an index is
            // row*n+col. A 64×32 image with 16-px tiles fills indexes 0-3 and 16-19. tile runs on
            // across names, so imageCount must cover every sheet.
            int n=256>>owner.tileShiftX;
            images=new Image[imageCount];
            int tile=0;
            for(int i=0;i<stringCount;i++){
                Image image=MainCanvas.resources.loadImage(strings[i]);
                int sheetColumns=image.getWidth()>>owner.tileShiftX;
                int sheetRows=image.getHeight()>>owner.tileShiftY;
                for(int j=0;j<n*sheetRows;j++){
                    if(j%n<sheetColumns){
                        images[tile]=Image.createImage(owner.tileWidth, owner.tileHeight);
                        // Drawing the sheet at a negative offset onto a tileWidth×tileHeight image crops
                        // out one tile.
                        images[tile].getGraphics().drawImage(image, -(j%n<<owner.tileShiftX), -(j/n<<owner.tileShiftY),20);
                    }
                    tile++;
                }
            }
        }
        else if(owner.layerCount>1){
            // 多图层时每个名字对应一整张图片
            images=new Image[stringCount];
            // Here images is indexed by name position; with no layers, images is left unchanged.
            for(int k=0;k<stringCount;k++) {
                images[k]=MainCanvas.resources.loadImage(strings[k]);
            }
        }
    }
    
    // 读图层
    private void readLayers(){
        // Wrap flags go back to false on every load, so setLayerFlags must be called after load.
        wrapX=new boolean[owner.layerCount];
        wrapY=new boolean[owner.layerCount];
        layerWidths=new int[owner.layerCount];
        layerHeights=new int[owner.layerCount];
        layerData=new byte[owner.layerCount][][];
        layerCells=new byte[owner.layerCount][][];
        for(int i=0;i<owner.layerCount;i++){
            wrapX[i]=false;
            wrapY[i]=false;
            layerWidths[i]=readInt();
            layerHeights[i]=readInt();
            layerData[i]=new byte[layerWidths[i]][layerHeights[i]];
            // Sized to buildLayerCache's span: with 16-pixel tiles (143>>4)+1 = 9, and offset 37
            // covers columns 37>>4 = 2 to 165>>4 = 10, also 9.
            layerCells[i]=new byte[(128+owner.tileWidth-1>>owner.tileShiftX)+1][(128+owner.tileHeight-1>>owner.tileShiftY)+1];
            // 按行读取图层数据
            for(int k=0;k<layerHeights[i];k++) {
                for(int n=0;n<layerWidths[i];n++) {
                    // Each 16-bit cell keeps only its low byte, so values 128-255 become negative
                    // and, like -1, are left out of the cache.
                    layerData[i][n][k]=(byte)readShort();
                }
            }
        }
    }
	
    /**
     * One byte per tile in row order, sized by the tile counts from readHeader and stored [x][y].
     */
    private void readTileIds(){
        tileIds=new byte[owner.widthTiles][owner.heightTiles];
        for(int j=0;j<owner.heightTiles;j++) {
            for(int k=0;k<owner.widthTiles;k++) {
                tileIds[k][j]=readByte();
            }
        }
    }
    
    /**
     * With typeCount 0 the type arrays from any earlier load stay unless clear or clearTypes ran.
     */
    private void readTypes(){
    	// 读取数据类型数量
        typeCount=readInt();
        
       	// 如果没有数据类型，直接返回
        if(typeCount==0) {
            return;
        }
        
        // 初始化数据类型相关数组
        typeFlags=new short[typeCount];
        typeFirst=new int[typeCount];
        typeCounts=new int[typeCount];
        typeSizes=new int[typeCount];
        typeKeys=new short[typeCount][];
        typeValues=new short[typeCount][];
        typeBytes=new byte[typeCount][];
        typeShorts=new short[typeCount][];
        typeInts=new int[typeCount][];
        typeStrings=new String[typeCount][];
        
        for(int i=0;i<typeCount;i++){
        	// 读取每个数据类型的标志
            typeFlags[i]=readShort();
            
            // 读取第一个数据
            typeFirst[i]=readInt();
            
            // 读取数据类型的数量
            typeCounts[i]=readInt();
            
         	// 跳过一些数据
            readPos+=36;
            
           	// 读取数据类型的大小
            typeSizes[i]=readInt();
            
            // 分配数组空间
            typeKeys[i]=new short[typeSizes[i]];
            typeValues[i]=new short[typeSizes[i]];
            typeBytes[i]=new byte[typeSizes[i]];
            typeShorts[i]=new short[typeSizes[i]];
            typeInts[i]=new int[typeSizes[i]];
            typeStrings[i]=new String[typeSizes[i]];
            
            for(int j=0;j<typeSizes[i];j++){
            	// 读取每个数据类型中的数据
                typeKeys[i][j]=readShort();
                typeValues[i][j]=readShort();
                // The key picks the value encoding: 0 a byte, 1 a short, 2 an int, and any larger
                // key a string field of key-3 bytes, so key 7 reads 4 bytes. Only the matching
                // array slot is filled; the other three keep 0 or null.
                switch(typeKeys[i][j]){
	                case 0:
	                    typeBytes[i][j]=readByte();
	                    break;
	                case 1:
	                    typeShorts[i][j]=readShort();
	                    break;
	                case 2:
	                    typeInts[i][j]=readInt();
	                    break;
	                default:
	                    typeStrings[i][j]=readString(typeKeys[i][j]-3);
	                    break;
                }
            }
        }
    }
    // 取图层中的瓦片，越界坐标循环取模
    private byte tileAt(int l, int x, int y){
        // Coordinates wrap around the layer. Java % keeps the dividend's sign, so a negative x
        // leaves a remainder at or below 0, which is then shifted up by the width and taken
        // modulo it again: w=10, x=-3 gives 7, and x=-10 gives 0.
        if(x>=layerWidths[l]) {
            x%=layerWidths[l];
        }
        else if(x<0) {
            x=(layerWidths[l]+x%layerWidths[l])%layerWidths[l];
        }
        if(y>=layerHeights[l]) {
            y%=layerHeights[l];
        }
        else if(y<0) {
            y=(layerHeights[l]+y%layerHeights[l])%layerHeights[l];
        }
        return layerData[l][x][y];
    }
    
    // 释放所有类型数据
    public void clearTypes(){
        typeFlags=null;
        typeFirst=null;
        typeCounts=null;
        typeSizes=null;
        typeKeys=null;
        typeValues=null;
        typeBytes=null;
        typeShorts=null;
        typeInts=null;
        typeStrings=null;
    }

    // 设置指定坐标的瓦片值
    public void setTile(int x,int y,int value){
    	// 如果 tileIds 为空，则直接返回
        if(tileIds==null) {
            return;
        }
        // 如果超出边界，则返回
        if(x>=owner.widthTiles||y>=owner.heightTiles) {
            return;
        }
     	// 设置指定坐标的瓦片值
        tileIds[x][y]=(byte)value;
    }
    
    // 设置指定图层在水平、垂直方向是否循环
    public void setLayerFlags(int l,boolean wrapX,boolean wrapY){
        // Needs readLayers to have allocated the arrays; buildLayerCache and drawLayer both read
        // these flags.
        this.wrapX[l]=wrapX;
        this.wrapY[l]=wrapY;
    }
    
    // 从tileIds返回指定坐标的瓦片值
    public byte getTile(int x,int y){
        if(tileIds==null) {
            return 0;
        }
        // No grid, or any coordinate outside the map, reads as tile 0.
        if(x>=owner.widthTiles||y>=owner.heightTiles||x<0||y<0) {
            return 0;
        }
        return tileIds[x][y];
    }
    
    // 检查 Type key 对应的资源是否存在
    public boolean checkResource(short key){
        int n;
        // Linear search: the key test runs before the end test, so a match in the last slot is
        // still found, and n then indexes the matching name.
        for(n=0;key!=ResourceTable.resourceKeys[n];n++){
            if(n==ResourceTable.resourceKeys.length-1) {
                System.out.println("Type Key Error:"+key+" doesn't exit!");
                return false;
            }
        }
        try{
            // Only the existence of the .anj resource is checked; the stream is closed unread.
            InputStream stream=getClass().getResourceAsStream(ResourceTable.resourceNames[n]+".anj");
            if(stream==null) {
                System.out.println(ResourceTable.resourceNames[n]+".anj doesn't exit!");
                return false;
            }
            stream.close();
            return true;
        } 
        catch (IOException e){
            System.out.println("Type Key Error:"+key+" doesn't exit!");
            return false;
        }
    }
    
    // 根据视口偏移缓存可见瓦片
    public void buildLayerCache(int l,int i,int j){
        // Every slot starts as -1, so cells outside an unwrapped layer stay empty.
        for(int n=0;n<(128>>owner.tileShiftX)+1;n++) {
            for(int k=0;k<(128>>owner.tileShiftY)+1;k++) {
                layerCells[l][n][k]=-1;
            }
        }
        drawCol=0;
        // i and j are pixel offsets; the first visible column is the offset shifted down by the
        // tile shift, while drawCol counts cache slots from 0.
        for(int n=i>>owner.tileShiftX;n<=(i+128>>owner.tileShiftX);n++){
            // wrapX admits columns outside the layer, wrapped by tileAt, and wrapY
            // does the same for rows. The cache counters still advance for skipped cells, so cache
            // slots stay aligned with screen positions.
            if(wrapX[l]||n>=0&&n<layerWidths[l]){
            	drawRow=0;
            	for(int j2=j>>owner.tileShiftY;j2<=(j+128>>owner.tileShiftY);j2++){
	                if(wrapY[l]||j2>=0&&j2<layerHeights[l]){
	                    if((lastCell=tileAt(l,n,j2))>-1) {
	                        if(lastCell>65535){
	                            System.out.println("Please output your SCE file using linearity ID.");
	                            return;
	                        }
	                        layerCells[l][drawCol][drawRow]=lastCell;
	                    }
	                }
	                ++drawRow;
            	}
            }
            ++drawCol;
        }
    }
    
    // 绘制指定层的地图
    public void drawLayer(Graphics g,int layer,int offsetX,int offsetY){
    	// 创建裁剪窗口
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        // Masking with tileWidth-1 gives the offset within a tile for power-of-two sizes: offsetX 37
        // with 16-px tiles starts the first column at -5. The cache must have been built from the
        // same offsets or tiles shift.
        drawCol=-(offsetX&owner.tileWidth-1);
        for(int i=0;i<(128>>owner.tileShiftX)+1;i++){
        	if(wrapX[layer]||i>=0&&i<layerWidths[layer]){
	            drawRow=-(offsetY&owner.tileHeight-1);
	            for(int j=0;j<(128>>owner.tileShiftY)+1;j++){
	                if(wrapY[layer]||j>=0&&j<layerHeights[layer]){
	                    // A -1 slot is empty; an index past images prints a message instead of
	                    // drawing, a null image such as a slot past a sheet's width is skipped,
	                    // and anchor 20 is TOP|LEFT.
	                    if(layerCells[layer][i][j]>-1){
	                    	if(layerCells[layer][i][j]<images.length){
	                    		// 绘制图片
	                    		if( images[layerCells[layer][i][j]] != null )
	                    			g.drawImage(images[layerCells[layer][i][j]],						
	                            			drawCol,drawRow,20);	
	                    	}else{
	                    		System.out.println("Please output the map data with index id.");
	                    	}
	                    }
	                    // The row position advances only for slots that pass the wrap or range
	                    // test.
	                    drawRow+=owner.tileHeight;
	                }
	            }
        	}
            // The column position advances on every slot, even one failing the range test, so
            // later columns keep their screen place.
            drawCol+=owner.tileWidth;
        }
        // 重新设置裁剪窗口
        g.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
    }
}

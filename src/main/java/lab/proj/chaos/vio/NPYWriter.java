package lab.proj.chaos.vio;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NPYWriter {
	
	static final byte[] magic = new byte[]{-109,78,85,77,80,89,1,0}; // \x93NUMPY followed by format version 1.0
	
	/**
	 * ushortBytes returns this buffer's backing array, which the next call overwrites.
	 */
	static ByteBuffer lengthFormatter = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
    ByteArrayOutputStream out;
	int frames,width,height;
    byte[] header,rgb;
    
    public NPYWriter(int frames,int width,int height) {
    	// The initial capacity allows one byte per pixel per frame (none if frames is negative) plus
    	// 64, and the stream grows past that as needed.
    	this.out=new ByteArrayOutputStream(Math.max(frames,0)*width*height+64) ;
    	this.rgb=new byte[3];
    	this.frames=frames;
    	this.width=width;
    	this.height=height;
    	this.initHeader(frames, width, height);
    	this.writeHeader();
    }
    
    public void reset(int frames,int width,int height) {
    	this.out.reset();
    	this.initHeader(frames, width, height);
    	this.writeHeader();
    }
    
    /**
     * This reuses the sizes given to the constructor.
     */
    public void reset() {
    	this.reset(frames,width,height);
    }
    
    public void writeRGB(byte r,byte g,byte b) { // channel last ordering
    	this.rgb[0]=r;
    	this.rgb[1]=g;
    	this.rgb[2]=b;
    	this.out.write(this.rgb,0,3);
    }
    
    public byte[] getBytes() {
    	return(this.out.toByteArray());
    }
    
    /**
     * Header format version 1.0:
     * 		b'\x93NUMPY', (6 bytes magic)
     * 		major [1 byte], minor [1 byte] (major=1 minor=0)
     * 		header_size: little-endian uint16, 2 bytes
     * 		padded data-type information (dtype, order and shape)
     *  
     * @param frames number of frames; omitted from the shape if not positive
     * @param width frame width in pixels
     * @param height frame height in pixels
     */
	protected void initHeader(int frames,int width,int height) {
    	// The dtype 'B' is an unsigned byte, and the shape is (frames, height, width, 3) in
    	// row-major order, for example (10, 900, 1000, 3).
    	String headerString="{'descr': 'B', 'fortran_order': False, 'shape': (";
    	
    	if(frames>0) headerString+=String.valueOf(frames)+", ";
    	headerString+=String.valueOf(height)+", "+String.valueOf(width)+", 3), }";
    	
    	this.header=headerString.getBytes(); 	
    }
    
	protected void writeHeader() {
		int headerLength=this.header.length;
		final int padSize = paddingSize(headerLength);
		
		// write magic and version
		out.write(magic,0,magic.length);
    
		// write header size
		out.write(ushortBytes(headerLength+padSize),0,2);
    	
		// write header
		out.write(header,0,this.header.length);
    	
		// write padding
		for(int i=0;i<padSize;i++)
			out.write(' ');
	}
	
    /**
     * Padding makes magic, length field and header total a multiple of 16. For a 60-byte header
     * the total is 70, so 10 spaces are added.
     */
    protected static int paddingSize(int headerSize) {
        final int dataBytes = magic.length+headerSize+2;
        final int padSizeDiff= dataBytes % 16;
        return(padSizeDiff==0?0:16-padSizeDiff);
    }

    /**
     * Values above 65535 are cut to their low 16 bits.
     */
    protected static byte[] ushortBytes(int value) { // as little-endian
    	lengthFormatter.position(0);
    	return(lengthFormatter.putShort((short)(value&0xffff)).array());
    }
}

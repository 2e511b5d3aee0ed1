package lab.proj.chaos.vio;

import static org.bytedeco.javacpp.avcodec.*;
import static org.bytedeco.javacpp.avformat.*;
import static org.bytedeco.javacpp.avutil.*;
import static org.bytedeco.javacpp.swscale.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avformat;

/**
 * This writer uses the FFmpeg library through JavaCPP to write an AVI
 * video with a fixed set of encoding parameters.
 */
public class H264Writer implements FFmpegConstants {

	// BLOCK A) INITIALIZING A CLASS THAT POINTS TO THE NATIVE FFMPEG LIBS THROUGH JAVACPP
	static { try { FFmpegInitializer.run(); } catch(Exception e) { e.printStackTrace(); } }
	/**
	 * Because this is constant true, every open dumps the format and every packet is logged to
	 * standard output.
	 */
	private static final boolean DEBUG=true;
	
	// BLOCK B) CONFIG AND STATUS FIELDS
	String filePath;
	int codecID = -1; // AVCodecID; -1 keeps the default codec of the output format
	int width, height;
	int frameCount;
	boolean isOpen;
	
	// BLOCK C) AV STRUCTURES
	AVFormatContext formatContext = null;
	AVCodecContext codecContext = null;
	AVCodec encoder = null;
	AVStream stream = null;
	FrameDataBuffer sourceBuffer = null, targetBuffer = null; 
		// do not use sourceBuffer/PIX_FMT_RGB24 for export because it is not supported by the H.264 codec -- convert before
	SwsContext conversionContext = null;
	PointerPointer<AVDictionary> codecOptions = null; 
	
	/**
	 * Ctor.
	 * @param filePath the output file path
	 * @param width output image frame width in pixels
	 * @param height output image frame height in pixels
	 * @param codecID the AVCodecID, e.g. AV_CODEC_ID_H264=28 determines which output format will be used
	 * @throws Exception if the output file or the encoder could not be opened.
	 */
	public H264Writer(String filePath,int width,int height,int codecID) throws Exception {
		this.filePath=filePath;
		this.codecID=codecID;
		this.width=width;
		this.height=height;
		this.isOpen=false;
		// The file is opened immediately, so a constructed writer is ready for write() and must be
		// closed. If opening fails, what it allocated is freed before the exception is passed on.
		try { open(); } catch(Exception e) { close(); throw e; }
	}
	

	/**
	 * @see H264Writer(String,int,int,int) where the H.264 codec ID (28) is used; for the list of codec IDs, see the documentation of AVCodecID.
	 */
	public H264Writer(String filePath,int width,int height) throws Exception {
		this(filePath,width,height,AV_CODEC_ID_H264);
	}
	
	
	/**
	 * Thread-safe opening of the video file at the set file path.
	 */
	public void open() throws Exception {
		 // This locks the avcodec class object, the same monitor used by write() and writeEOF(),
		 // so opening and encoding never overlap across writers.
		 synchronized(org.bytedeco.javacpp.avcodec.class) { // avoids concurrent initialization of the native codecs
			openUnsafe();
		 }
	}
	
	/**
	 * Called by @see open() from a synchronised block. <br>
	 * Do not make this public. Always call synchronised via open(). <br>
	 * Error checking, e.g. for non-negative output codes of FFmpeg.avcodec_XXX, is handled by throwing exceptions.
	 */
	protected void openUnsafe() throws Exception {
		int ret=0;
		
		// The format context must exist first: allocCodecContext writes the chosen codec into its
		// output format, and initCodecContext reads that format's flags.
		this.formatContext = openFormatContext(filePath);
		this.codecContext = this.allocCodecContext(this.formatContext,this.codecID); 
		this.encoder = formatContext.video_codec();
		
		// These settings must be in place before avcodec_open2, because the encoder reads them
		// when it opens.
		initCodecContext(this.formatContext.oformat(),codecContext,width,height);
		
		this.codecOptions = this.setupCodecOptions(codecContext); 
		      
		if((ret=avcodec_open2(codecContext, encoder, codecOptions))<0)
			throw new Exception("avcodec_open2() error");
	
		
		// Create a new video stream and initialize the stream parameters
		this.stream = avformat_new_stream(formatContext, encoder);
		if(stream==null)
			throw new Exception("avformat_new_stream() error");
		this.stream.id(formatContext.nb_streams() - 1); // each stream needs a unique ID
		// This starts as the codec's 1/25 time base, but the muxer may replace it when the header
		// is written.
		this.stream.time_base(codecContext.time_base());
		
		// Copies the codec settings into the stream so that the muxer can write them into the
		// container header.
		if ((ret=avcodec_parameters_from_context(stream.codecpar(), codecContext)) < 0)
			throw new Exception("avcodec_parameters_from_context() error: Could not copy the video stream parameters.");
		
		this.sourceBuffer = new FrameDataBuffer(AV_PIX_FMT_RGB24,width,height);
			
		this.targetBuffer=new FrameDataBuffer(codecContext);
		// Both buffers and this context share the codec's width and height, so only the pixel
		// format is converted.
		this.conversionContext = this.createPixelConversionContext(codecContext,AV_PIX_FMT_RGB24);
		
		// print the output format information for debugging purposes
		if(DEBUG) av_dump_format(this.formatContext, 0, this.filePath, 1);
	
		// open the output file
		this.openTargetFile(this.filePath,formatContext);
		
		// reset counts
		this.frameCount = 0;
		// This is set only after the header is written. Any earlier exception leaves it false, so
		// close() skips the flush and the trailer.
		this.isOpen=true;
	}
	
	/**
	 * Pending frames are flushed and the trailer written while the format and codec contexts still
	 * exist, and only then are they freed. Width, height and frameCount become -1, and isOpen is
	 * false, so later writes are rejected.
	 */
	public void close() {
		if(this.isOpen) {
			this.writeEOF();
			av_write_trailer(formatContext);
			this.isOpen=false;
		}
		
		if (formatContext!= null) {
			avio_close(formatContext.pb());
			try { avformat_free_context(formatContext); } catch(Exception e) {e.printStackTrace();} finally {formatContext=null;}
		}
		if(codecOptions!=null && !codecOptions.isNull()) av_dict_free(codecOptions);
		if (codecContext != null) {
			try { avcodec_free_context(codecContext); } catch(Exception e) {e.printStackTrace();} finally {codecContext=null; }
		}
		if(sourceBuffer!=null) { sourceBuffer.free(); sourceBuffer=null; }
		if(targetBuffer!=null) { targetBuffer.free(); targetBuffer=null; }
		if(conversionContext!=null) { sws_freeContext(conversionContext); conversionContext=null; }
		width=-1;
		height=-1;
		frameCount=-1;
	}
	
	/**
	 * Writes a video frame, converting its pixels to RGB byte order.
	 * @param image the buffered image the be added to the video file
	 */
	public void write(BufferedImage image) throws Exception {
		// No scaling is done, so images must match the size given at construction.
		if(image.getWidth()!=width||image.getHeight()!=height)
			throw new Exception("invalid image dimensions (expected "+width+"x"+height+", got "+image.getWidth()+"x"+image.getHeight()+")");
		// Bytes go in R, G, B order, three per pixel, rows top to bottom. For 1000x900 that is
		// 2,700,000 bytes.
		byte[] pixRGB = new byte[width*height*3]; int index=0;
		for(int y=0;y<height;y++) {
			for(int x=0;x<width;x++) {
				ColorFormatter.RGBBytes bytes=ColorFormatter.getBytes(image.getRGB(x, y));
					pixRGB[index++]=bytes.R;
					pixRGB[index++]=bytes.G;
					pixRGB[index++]=bytes.B;
			}
		}
		this.write(pixRGB);
	}
	
	/**
	 * Writes a video frame in RGB order and byte encoding.
	 * @param pixels the RGB bytes of the frame, row by row (width*height*3 bytes)
	 */
	public void write(byte[] pixels) throws Exception {
		// The size check runs outside the lock, so a wrong-sized array fails without waiting for
		// other writers.
		if(pixels.length!=this.width*this.height*3)
			throw new Exception("invalid number of pixel bytes (expected "+(this.width*this.height*3)+", got "+pixels.length+")");
		 synchronized(org.bytedeco.javacpp.avcodec.class) { // avoids concurrent use of the native codecs
			 writeUnsafe(pixels);
		 }
	}

	/**
	 * The caller must hold the avcodec class lock. The frame index is the timestamp, so timing
	 * follows call order only.
	 */
	protected void writeUnsafe(byte[] pixels) throws Exception {
		int ret=0;
		
		if(!this.isOpen)
			throw new Exception("file is not open: "+this.filePath);
		
		this.sourceBuffer.copyRGBfrom(pixels); // copy RGB into source format
		
		// The whole frame is converted in one slice starting at row 0. sws_scale returns the
		// output height, so zero or less counts as failure.
		if((ret=sws_scale(this.conversionContext, // already initalised
							this.sourceBuffer.wrapper.data(), // the RGB pixels
							this.sourceBuffer.wrapper.linesize(), // the RGB channel stride
			                0, // the slice y (lo)
			                this.height, // the slice height
			                this.targetBuffer.wrapper.data(),  // YUV:lo
			                this.targetBuffer.wrapper.linesize())
				)<=0)
		    throw new Exception("sws_scale() error " + ret + ": failed to convert format.");
		
		// With the 1/25 time base, frame n is shown at n/25 s, so frame 50 is shown at 2 s.
		this.targetBuffer.wrapper.pts(this.frameCount); // presentation timestamp = frame index
		
		switch((ret=avcodec_send_frame(this.codecContext, this.targetBuffer.wrapper))) {
		case 0: break;
		case AVERROR_EAGAIN: // all pending packets have to be received before a new frame can be sent again
		case AVERROR_BLOCKED: // also handled like EAGAIN
			this.drainPacketsUnsafe();
			if((ret=avcodec_send_frame(this.codecContext, this.targetBuffer.wrapper))!=0) // the same frame again
				throw new Exception("avcodec_send_frame() error"+ret+": failed to encode at frame #"+this.frameCount);
			break;
		default:
			throw new Exception("avcodec_send_frame() error"+ret+": failed to encode at frame #"+this.frameCount);
		}
		// This counts frames handed to the encoder, not packets written, and it keeps pts strictly
		// increasing.
		this.frameCount++;
	}
		
	/**
	 * In flush mode the encoder returns its delayed packets after the null frame until
	 * AVERROR_EOF. Errors are printed, not thrown, so close() always goes on to the trailer and
	 * the freeing.
	 */
	protected void writeEOF() {
		if(DEBUG) System.out.println("writing EOF...");
		synchronized(org.bytedeco.javacpp.avcodec.class) {
			int ret=0;
			avcodec_send_frame(codecContext, null); // pass a null-pointer to get the frames which were delayed
			boolean more=true;
			AVPacket packet = new AVPacket();
			while(more) {
				switch ((ret=avcodec_receive_packet(codecContext, packet))) {
				case 0: try{writePacketUnsafe(packet);}catch(Exception e) { e.printStackTrace(); } break;
				case AVERROR_EOF:
					more=false;
					break;
				default: 
					System.err.println("***avcodec_receive_packet() error "+ret+": failed during drain mode.");
					more=false;
					break;
				}
			}
		}
	}
	
	/**
	 * The caller must hold the avcodec class lock. Packets are pulled until the encoder wants more
	 * input or is finished. Unlike in writeEOF, any other error is thrown.
	 */
	protected void drainPacketsUnsafe() throws Exception {
		/* receive all pending packets from the encoder */
		int ret=0;
		boolean more=true;
		AVPacket packet = new AVPacket();
		while(more) {
			switch ((ret=avcodec_receive_packet(codecContext, packet))) {
			case 0: this.writePacketUnsafe(packet); break;
			case AVERROR_EOF:
			case AVERROR_BLOCKED: // handled like EAGAIN
			case AVERROR_EAGAIN: more=false; break; 
			default: throw new Exception("avcodec_receive_packet() error "+ret+": failed to encode at frame #"+this.frameCount);
			}
		}
	}
	
	
	/**
	 * Encoder packets carry ticks of the codec time base (1/25 s), so they are rescaled to the
	 * stream time base before muxing. With a stream base of 1/1000, pts 3 becomes 120.
	 */
	protected void writePacketUnsafe(AVPacket packet) throws Exception {
		// write packet
        av_packet_rescale_ts(packet, codecContext.time_base(), stream.time_base());
        packet.duration(av_rescale_q(packet.duration(), codecContext.time_base(), stream.time_base())); 
        packet.stream_index(stream.index());
        if(DEBUG) logPacket(packet);
		int ret=0;
		// av_interleaved_write_frame takes over the packet's data and leaves the packet blank, so
		// it can be reused.
		if((ret=av_interleaved_write_frame(formatContext, packet))<0)
			throw new Exception("av_interleaved_write_frame() error " + ret + " at frame #"+this.frameCount+": failed to write to the file");
	}
	
	protected static void logPacket(AVPacket packet) {
		System.out.println("pts: " + packet.pts() + ", duration: " + packet.duration() + "stream_index: " + packet.stream_index());
	}
	

	/**
	 * The third argument selects the muxer by name, so the file extension does not choose the
	 * container.
	 */
	protected static avformat.AVFormatContext openFormatContext(String filename, String formatLongName) throws Exception {
		/* allocate the output media context */
		AVFormatContext formatContext = new AVFormatContext(null);
		avformat_alloc_output_context2(formatContext, null,formatLongName, filename); 
		// A failed allocation leaves the pointer null instead of throwing.
		if (formatContext.isNull())
			throw new Exception("avformat_alloc_output_context2() error");
		return formatContext;
	}
	protected static avformat.AVFormatContext openFormatContext(String filename) throws Exception {
		return(openFormatContext(filename,"avi")) ;
	}
		


	/**
	 * Any codecID other than -1 becomes the output format's video codec. The method throws if no
	 * encoder exists for the resulting codec.
	 */
	protected static AVCodecContext allocCodecContext(AVFormatContext formatContext,int codecID) throws Exception {
		AVOutputFormat format=formatContext.oformat();
		if(codecID!=-1)
    		format.video_codec(codecID);
		if(format.video_codec()==AV_CODEC_ID_NONE)
			System.out.println("no codec specified");
		else System.out.println("video codec: #"+format.video_codec());
		   
		AVCodec videoCodec = avcodec_find_encoder(format.video_codec());
		if (videoCodec==null) 
			throw new Exception("avcodec_find_encoder() error: Unsupported video format or codec not found: #"+format.video_codec()+".");
		// The encoder is stored here so that openUnsafe can fetch it from the format context.
		formatContext.video_codec(videoCodec);
		formatContext.video_codec_id(format.video_codec()); // codec_id is used for encoding; 
		
		AVCodecContext codecContext = avcodec_alloc_context3(videoCodec);
		if (codecContext == null) 
			throw new Exception("avcodec_alloc_context3() error");
	    return codecContext;
	}

	/**
	 * Sets bit rate, frame size, time base, GOP size, pixel format and quantizer range of the encoder.
	 */
	protected static void initCodecContext(AVOutputFormat fmt,AVCodecContext codecContext,int width,int height) {

	  	  codecContext.bit_rate(DEFAULT_BIT_RATE);
	   	    /* Resolution must be a multiple of two. */
	   	    codecContext.width(width);
	   	    codecContext.height(height); // TODO ERROR CHECK
	   	    /* timebase: This is the fundamental unit of time (in seconds) in terms
	   	     * of which frame timestamps are represented. For fixed-fps content,
	   	     * timebase should be 1/framerate and timestamp increments should be
	   	     * identical to 1. */
	   	    codecContext.time_base().den(DEFAULT_FPS); // 25 frames per second
	   	    codecContext.time_base().num(1);
	   	    codecContext.gop_size(DEFAULT_GOP_SIZE); /* emit one intra frame every twelve frames at most */
	   	    codecContext.pix_fmt(AV_PIX_FMT_YUV420P); // destinatio format 

	   	    // qunatizing parameters
	   	    codecContext.qmin(DEFAULT_Q_MIN);
	        codecContext.qmax(DEFAULT_Q_MAX); //51 for h264

	   	    // Containers that store codec headers once require the encoder to put them into
	   	    // extradata instead of repeating them in the stream.
	   	    if ((fmt.flags() & AVFMT_GLOBALHEADER) != 0) 
	   	    	codecContext.flags(codecContext.flags()|AV_CODEC_FLAG_GLOBAL_HEADER);
	}
		    
	protected static PointerPointer<AVDictionary> setupCodecOptions(AVCodecContext context) throws Exception {
		/* encoder-specific options are only set for H.264 (codec ID 28) */
		      PointerPointer<AVDictionary> codecOptions = new PointerPointer<AVDictionary>(1);
		      codecOptions.put(new AVDictionary());
		      codecOptions.position(0);
		      
		      if (context.codec_id() == AV_CODEC_ID_H264) {
		        // avcodec_open2 leaves option names the encoder does not know in the dictionary
		        // instead of failing.
		        setOption(codecOptions,"tune",DEFAULT_TUNE_X264);
		        setOption(codecOptions,"preset",DEFAULT_PRESET_X264);
		      }
		      return(codecOptions);
	}
	protected static void setOption(PointerPointer<AVDictionary> codecOptionsPtr,String optionName,String value) throws Exception {
		/*
		*Adds a key-value pair to the given dictionary; if the key already exists, its value is updated.
		*/
		int ret=0;
		if((ret=av_dict_set(codecOptionsPtr,new BytePointer(optionName),new BytePointer(value),0))<0) // passing a nullpointer as AVDictionary would create a new dictionary
			throw new Exception("av_dict_set() error: "+optionName+"->"+value);
	}
	
	
	/**
	 * The codec context must already have its width, height and pix_fmt set, because the target
	 * side copies them.
	 */
	protected static SwsContext createPixelConversionContext(AVCodecContext codecContext,int sourcePixelFormat) throws Exception {
		assert(codecContext!=null) : "call createPixelConversionContext() only after openCodecContext()";
		final int targetPixelFormat = codecContext.pix_fmt();
        int width=codecContext.width(), height=codecContext.height();
        SwsContext context;
        /* create scaling context */
	    if((context=sws_getContext(width, height, sourcePixelFormat,
	    									width, height, targetPixelFormat,
	                                        SWS_BILINEAR, null, null, (DoublePointer)null))==null)
	    		throw new Exception("sws_getContext() failed.");
	    return(context);
	}
	
	/**
	 * Opens the output file for writing and writes the container header.
	 * @param filePath the output file path
	 * @param formatContext the output format context
	 * @throws Exception if the file could not be opened or the header could not be written
	 */
	protected static void openTargetFile(String filePath,AVFormatContext formatContext) throws Exception {
		/* open the output file */
		 PointerPointer<AVIOContext> pb=new PointerPointer<AVIOContext>(1); 
		 int ret=0;
	     // avio_open writes the new I/O context into pb, and close() later closes it through
	     // formatContext.pb().
	     if ((ret=avio_open(pb, new BytePointer(filePath), AVIO_FLAG_WRITE)) < 0)
	            throw new Exception("avio_open() error ("+ret+"): could not open: "+filePath);
	     formatContext.pb(pb.get(AVIOContext.class, 0));
	     
	     // Writing the header may change stream.time_base, which is why every packet is rescaled
	     // instead of relying on the value set in openUnsafe.
	     if((ret=avformat_write_header(formatContext, (PointerPointer)null))<0)
	    	 throw new Exception("avformat_write_header() error ("+ret+")");
	}
	
	// DEMO
	public static void main(String[] args) {
		H264Writer writer=null;
		try { 
			int width=1000,height=900; // NB! h264-encoded videos must have sizes that are divisible by 2 
			writer = new H264Writer("out."+"avi",width,height);

			File testDir = new File("test"); 
			try {
				// Sorted by name, so numbered frames keep their order.
				// Every PNG must be exactly 1000x900.
				File[] fileEntries = testDir.listFiles();
				Arrays.sort(fileEntries);
				for (final File fileEntry : fileEntries) {
			        if (fileEntry.getName().endsWith(".png")) {
			        	BufferedImage frame = ImageIO.read(fileEntry);
						writer.write(frame);
				    	System.out.println("written: "+fileEntry.getName());
			        }
			    }
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		} catch (Exception e) {  e.printStackTrace(); }
		finally {
			// close() runs even after an error, so the trailer is written and native memory is
			// freed.
			if(writer!=null) writer.close();
			System.out.println("done.");
		}
	}

}

package soltavan;

import connection.DatabaseConnectionManager;

import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;

/**
 * Sends a camera's video over RTP, as JPEG, to the stream receiver of the server logged in to.
 */
public class StreamTransmitter
{
	/** Port of the server's stream receiver. */
	public static final int PORT = 22224;

	private final DataSource source;
	private Processor processor = null;
	private DataSink sink = null;

	/** @param source a clone of the camera's source */
	public StreamTransmitter(DataSource source)
	{
		this.source = source;
	}

	public void start() throws Exception
	{
		processor = Manager.createRealizedProcessor(new ProcessorModel(source,
				new Format[] { new VideoFormat(VideoFormat.JPEG_RTP) },
				new ContentDescriptor(ContentDescriptor.RAW_RTP)));
		String host = DatabaseConnectionManager.getInstance().getHost();
		sink = Manager.createDataSink(processor.getDataOutput(), new MediaLocator("rtp://" + host + ":" + PORT + "/video"));
		sink.open();
		sink.start();
		processor.start();
	}

	public void stop()
	{
		processor.stop();
		processor.close();
		sink.close();
	}
}

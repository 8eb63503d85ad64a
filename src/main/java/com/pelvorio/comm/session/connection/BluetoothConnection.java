/*
 * Exchanges framed messages over a Bluetooth socket that is already open. Every frame starts with
 * a 3-byte header: a type byte (0 binary, 1 text, 2 ping, 3 pong) and a 16-bit little-endian
 * payload length. The constructor takes the socket's streams and starts a listen thread. That
 * thread calls delegate.onReady, feeds what it reads to a StreamTruncator that rebuilds frames,
 * answers pings and hands binary and text payloads to the delegate. Writes share one lock, and
 * close releases the streams and socket and sets exit_flag to stop the loop.
 */
package com.pelvorio.comm.session.connection;

import android.bluetooth.BluetoothSocket;

import com.pelvorio.comm.utils.Api;
import com.pelvorio.comm.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothConnection {	

	IBluetoothConnectionDelegate delegate = null;


	protected  OutputStream outputStream = null;
	private InputStream inputStream = null;
	public Thread mListenThread = null;

	/**
	 * Keep-alive interval in seconds. Zero or less switches the listen loop to plain blocking
	 * reads with no pings.
	 */
	private int keep_alive_seconds = 30;

	BluetoothSocket socket = null;
	/**
	 * Set by close or by a failed pong; the listen loop and the frame parser both check it to
	 * stop.
	 */
	boolean exit_flag = false;
	/**
	 * Guards writes so frames sent from different threads do not interleave on the stream.
	 */
	Object locker = new Object();

	public BluetoothConnection( IBluetoothConnectionDelegate delegate, BluetoothSocket socket, int keep_alive_seconds){
		this.keep_alive_seconds = keep_alive_seconds;
		this.delegate = delegate;
		this.socket = socket;
		try {
			inputStream = socket.getInputStream();		
			outputStream = socket.getOutputStream();
			// If getting either stream fails, start is never called and no listen thread runs.
			start();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Probes the link by asking for the remote device and the available input. Any exception means
	 * not connected.
	 */
	public boolean isConnected(){
		if(socket == null) return false;
		try{	
			socket.getRemoteDevice();
			inputStream.available();
			return true;
		}catch(Exception ex){
			return false;
		}
	}

	private byte[] msg2frame(byte[] data ){
		int frame_len = data.length;
		// The length goes low byte first, so a 300-byte payload gets the header 0, 0x2C, 0x01.
		// Only the low 16 bits are kept, and the reader rejects lengths above 16384.
		return Api.join_bytes( new byte[]{ 0, (byte)frame_len, (byte)(frame_len >> 8) }, data, frame_len );
	}
	private byte[] msg2frame(String data ){
		byte[] data_bytes = data.getBytes();
		int frame_len = data_bytes.length;
		// Text frames use type 1 and the platform default charset, so the length counts bytes, not
		// characters.
		return Api.join_bytes( new byte[]{ 1, (byte)frame_len, (byte)(frame_len >> 8) }, data_bytes, frame_len );
	}
	private byte[] msg2frame( byte type ){
		// Control frames carry no payload, so their length bytes are both zero.
		return new byte[]{ type, (byte)0,(byte)0 };
	}

	public void close(){
		if( inputStream != null ) 
		{
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = null;
		}
		if( outputStream != null ) 
		{
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			outputStream = null;
		}
		if( socket != null ) 
		{
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
		exit_flag = true;
	}

	private boolean write(byte[] data)
	{
		synchronized(locker){
			// A write after close returns false. A failed write closes the whole connection, which
			// also ends the listen loop.
			if( outputStream == null) return false;

			try{
				outputStream.write(data);
				return true;
			}catch(IOException e){
				e.printStackTrace();
				close();
				return false;
			}
		}
	}


	public boolean writeBin(byte[] data){
		return write( msg2frame( data ) );		
	}

	public boolean writeMsg(String data){
		return write( msg2frame( data ) );
	}

	private boolean ping(){
		return write( msg2frame( (byte)2 ) );
	}

	private boolean pong(){
		return write( msg2frame( (byte)3 ) );
	}

	public boolean start(){
		if( socket == null ) return false;

		mListenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				StreamTruncator truncator = new StreamTruncator(){
					@Override
					public void onTruncate(byte frame_type, byte[] data) {
						if( frame_type == (byte)0 ){
							delegate.onBinaryMessageIn( data );
						}
						else{
							delegate.onTextMessageIn( new String(data) );
						}
					}

				};

				byte[] buffer = new byte[2048];
				try {
					delegate.onReady();
					while(!exit_flag)
					{
						if( keep_alive_seconds > 0 ){
							// A result of 0 from Api.select_input_stream is taken as no input
							// within the keep-alive time, which sends a ping. A failed ping ends
							// the loop.
							if( Api.select_input_stream( inputStream, keep_alive_seconds*1000, 100 )==0 ){
								//超时了，就要发送心跳包了
								if(  !ping() ) break;
							}else{
								// Input was signalled but none is available, which ends the loop.
								// A read of 0 or less also ends it.
								if( inputStream.available() <= 0 ) break;
								int nSize = inputStream.read(buffer);
								if( nSize <= 0 ) break; //小于0才可能是异常，等于0就看不出来了
								truncator.appendData( buffer, nSize);
							}
						}
						else
						{
							int nSize = inputStream.read(buffer);
							if( nSize <= 0 ) break; //小于0才可能是异常，等于0就看不出来了
							truncator.appendData( buffer, nSize);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}catch(Exception ex){
					ex.printStackTrace();
				}

				// onRemoteClose fires only if the loop ended while exit_flag was still unset.
				// close runs in both cases.
				if( !exit_flag ) delegate.onRemoteClose();
				close();
			}					
		});

		mListenThread.start();
		return true;
	}

	

	/**
	 * Rebuilds frames from chunks of any size. A partial header waits in remainData, a partial
	 * payload stays in currentFrame, and bytes past a frame's end go round the loop again as the
	 * start of the next frame.
	 */
	abstract class StreamTruncator{
		abstract public void onTruncate( byte frame_type, byte[] data );

		class Frame{
			byte type;  //首标识
			byte[] data; //数据
			int frame_len;
			int data_len; //目前接收到的长度
			public Frame(byte tp, int frame_len_){
				type = tp;
				frame_len = frame_len_;
				data = new byte[frame_len_];
				data_len = 0;
			}	


			//返回超出本帧的剩余数据，没有则返回null
			public byte[] appendData(byte[] buf, int ofs, int len)
			{
				// gap is how many bytes the frame still needs. With frame_len 10, data_len 4 and
				// len 9, it copies 6 bytes and returns the last 3.
				int gap = frame_len - data_len;
				if(len > gap)
				{
					Api.fill_bytes( data, data_len, buf, ofs, gap);
					data_len += gap;
					return Api.sub_bytes( buf, ofs+gap, len-gap );
				}
				else
				{
					Api.fill_bytes( data, data_len, buf, ofs, len);
					data_len += len;
					return null;
				}
			}

			boolean isFull()
			{
				return data_len == frame_len;
			}
		}

		Frame currentFrame = null;
		byte[] remainData = null; //不够解析的数据要缓存下，等下一收到

		public void appendData(byte[] data, int len)
		{
			if(data == null || len == 0) return;

			if( remainData != null ){
				// Bytes left over from the last call go in front of the new chunk, and len becomes
				// the combined length.
				data = Api.join_bytes(remainData, data, len);
				len = data.length;

				remainData = null;
			}
			int ofs=0;

			while(true && !exit_flag)
			{
				if(currentFrame == null)
				{

					// Fewer than 3 bytes cannot hold a header, so they are kept for the next call.
					if( len < 3 ){ //不够解析出数据头
						//把data存起来，等下一次来
						remainData = new byte[len];
						for(int i=0; i<len; i++ ) remainData[i] = data[ofs+i];
						break;
					}
					//帧头：1字节类型 + 2字节小端长度
					byte wws_frame_type = data[ofs];
					int frame_len = b2B(data[ofs+1]) + (b2B(data[ofs+2]) << 8);
					// A length above 16384 stops parsing and drops the rest of this chunk, with
					// currentFrame left unset.
					if( ( frame_len < 0 ) || ( frame_len > 1024*16 ) )
					{
						Logger.app_log("invalid frame info %d,%d", wws_frame_type, frame_len );
						return; //数据问题不再处理
					}

					currentFrame = new Frame( wws_frame_type, frame_len );
					ofs +=3; len -=3;
				}

				// The frame takes only the bytes it still needs; any extra is returned and becomes
				// the input of the next pass.
				remainData = currentFrame.appendData(data, ofs, len);
				if(currentFrame.isFull()) //帧已收完整
				{
					// Pings are answered here and pongs ignored, so neither reaches onTruncate. A
					// failed pong stops the reader.
					if(  currentFrame.type == (byte)2 )
					{
						Logger.app_log( "ping received, responseEnd pong" );
			
						if( !pong() ) {
							Logger.app_log( "responseEnd pong failed" );
							exit_flag = true;
							return ;
						}
					}	
					else if(  currentFrame.type == (byte)3 ){
						Logger.app_log( "pong received, do nothing" );
					}
					else {
						if( currentFrame.type != (byte)0 )
							Logger.app_log( "frame come in %d, %d", currentFrame.type, currentFrame.data_len );
						onTruncate(currentFrame.type, currentFrame.data);
					}
					currentFrame = null;
				}

				// With nothing left over the chunk is done. Otherwise the loop starts again at
				// offset 0 on the leftover bytes.
				if(remainData == null) break;
				data = remainData;
				remainData = null;
				len = data.length;
				ofs = 0;
			}
		}

		/**
		 * 将无符号byte转成int
		 * @param b
		 * @return
		 */
		public int b2B(byte b) {
			// Masks to 0..255, so a byte of 0xFF counts as 255, not -1.
			return b&0xFF;
		}
	}	
}

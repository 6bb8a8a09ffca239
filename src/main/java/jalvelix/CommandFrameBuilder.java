/*
 * Encodes command frames into byte arrays through one reusable ByteBuilderUtil. Each build method
 * resets the builder, writes a CommandCodes type byte and then its fields, and calls build(), all
 * inside synchronized(lock) so calls from different threads cannot interleave their writes. The
 * field order for each type matches what FrameParser reads back.
 */
package jalvelix;

import java.util.HashMap;
import java.util.HashSet;

import rogo.iot.module.utils.ByteBuilderUtil;

/**
 * builds command frames: a frame type byte followed by the frame fields
 */
public class CommandFrameBuilder {
	
	/**
	 * Created once with 256 and reused by every build method; reset() at the start of each call
	 * clears the previous frame.
	 */
	private ByteBuilderUtil builder;
	
	private Object lock = new Object();
	
	public CommandFrameBuilder()
	{
		builder = new ByteBuilderUtil(256);
	}

	// the arguments are not used; an empty frame is returned
	public byte[] buildIrFrame(String udid,String remoteCodeId,int[] msgArry,int[] actArry,
			 HashMap<Integer,Integer> saIntCodeMap,
			 HashMap<Integer,int[]> saByteCodeMap,
			 HashMap<Integer,HashSet<Integer>> saByteCodeMap2,
			 byte[] args)
	{
		synchronized(lock) {
			builder.reset();
			return builder.build();
		}
	}

	   /**
	    * Ignores value: the builder is reset and built with nothing added, so the frame has not
	    * even a type byte.
	    */
	   public byte[] buildEmptyFrame(String value) {
			synchronized(lock) {
	            builder.reset();
	            return builder.build();
	        }
		}
	   
	public byte[] buildHexFrame(String value) {
		synchronized(lock) {
            builder.reset();
            builder.addByte(CommandCodes.opWriteSix);
            builder.addHexWithShortSize(value, true);

            return builder.build();
        }
	}

	/**
	 * Layout: opReadOne, the hex value with a short size, then actionArray and itemArray each with
	 * a short size, the same order FrameParser's opReadOne case reads.
	 */
	public byte[] buildProtocolFrame(String value, int[] actionArray, int[] itemArray) {
		synchronized(lock) {
            builder.reset();
            builder.addByte(CommandCodes.opReadOne);
            builder.addHexWithShortSize(value, true);
            builder.addShortArrayWithShortSize(actionArray);
            builder.addShortArrayWithShortSize(itemArray);

            return builder.build();
        }
	}

	public byte[] buildFrameType3(String value, int[] actionArray, int volume) {
		synchronized(lock) {
            builder.reset();
            builder.addByte(CommandCodes.opReadThree);
            builder.addHexWithShortSize(value, true);
            builder.addShortArrayWithShortSize(actionArray);
            // Unlike the opReadOne frame, the last field is one short rather than a second array.
            builder.addShort(volume);

            return builder.build();
        }
	}

	public byte[] buildFrameType2(String value, int[] actionArray, int state) {
		synchronized(lock) {
            builder.reset();
            builder.addByte(CommandCodes.opReadTwo);
            builder.addHexWithShortSize(value, true);
            builder.addShortArrayWithShortSize(actionArray);
            builder.addShort(state);

            return builder.build();
        }
	}
}

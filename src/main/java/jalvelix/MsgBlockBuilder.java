/*
 * Builds byte messages in one of two header forms, and initHeader picks the form from the sequence
 * id. With a sequence id the array is 11 bytes plus the body: bytes 0-2 hold the three header
 * bytes, 3-4 a value, 5-6 stay zero, 7-8 the sequence id, 9 the message type written on finish, 10
 * the body length, and the body follows. Without one it is the five bytes a, b, c, 0, 0. Callers
 * start a message, set the value bytes and fields, then call finish or finishWithType.
 */
package jalvelix;

import rogo.iot.module.utils.ByteUtil;

/**
 * a message will be created from this builder
 */
public class MsgBlockBuilder extends BaseMsgBuilder{

    private final String builderTag = "MsgBlockBuilder";

    private byte msgType;
    /**
     * Copied after byte 10 into every sequence-form message; with the default two bytes a message
     * is 13 bytes long. The constructor and setBody keep the given array reference.
     */
    protected byte[] defaultBody = new byte[]{0,1};

    private boolean useSequence = true;

    public MsgBlockBuilder(){
        msgType = 13;
    }

    public MsgBlockBuilder(byte msgType){
        this.msgType = msgType;
    }

    public MsgBlockBuilder(byte msgType, byte[] defaultBody)
    {
        this.msgType = msgType;
        this.defaultBody   = defaultBody;
    }

    public void setBody(byte[] data)
    {
        defaultBody   = data;
    }

    public void setMsgType(byte msgType)
    {
        this.msgType = msgType;
    }

    /**
     * After clear the payload is empty, so setValue16, setValuePair and setValueBytes, which write
     * indices 3 and 4, need a start call first; setSeqId does nothing because useSequence is
     * false.
     */
    public BaseMsgBuilder clear()
    {
        lastPayload = new byte[0];
        offset = 0;
        useSequence = false;
        return this;
    }

    public MsgBlockBuilder startMsgNoId(byte a, byte b, byte c)
    {
        initHeader(a,b,c,-1);
        return this;
    }

    @Override
    public MsgBlockBuilder begin(byte a, byte b, byte c)
    {
        return startMsgNoId(a,b,c);
    }

    public MsgBlockBuilder startMsg(byte a, byte b, byte c, int msgSeqId)
    {
        initHeader(a,b,c,msgSeqId);
        return this;
    }

    /**
     * Splits val into two bytes at positions 3 and 4 with getUShortB0 and getUShortB1, while
     * setValuePair takes one byte from each argument.
     */
    public BaseMsgBuilder setValue16(int val)
    {
        lastPayload[3] = ByteUtil.getUShortB0(val);
        lastPayload[4] = ByteUtil.getUShortB1(val);
        return this;
    }

    public BaseMsgBuilder setValuePair(int val1, int val2)
    {
        lastPayload[3] = ByteUtil.getUByte(val1);
        lastPayload[4] = ByteUtil.getUByte(val2);
        return this;
    }

    public BaseMsgBuilder setValueBytes(byte val1, byte val2)
    {
        lastPayload[3] = val1;
        lastPayload[4] = val2;
        return this;
    }

    public MsgBlockBuilder setSeqId(int msgSeqId)
    {
        if(useSequence)
        {
            lastPayload[7] = ByteUtil.getUShortB0(msgSeqId);
            lastPayload[8] = ByteUtil.getUShortB1(msgSeqId);
        }

        return this;
    }

    /**
     * Returns the live payload array, so a setter called before the next start also changes the
     * array a caller already holds.
     */
    @Override
    public byte[] finish()
    {
        if(useSequence) {
            lastPayload[9] = msgType;

            return lastPayload;
        }else
            return lastPayload;
    }

    /**
     * sets the message type byte; unsupported types are written as 0
     * @param type
     * @return
     */
    public byte[] finishWithType(byte type)
    {
        // Example: type 14 is not in the list, so byte 9 becomes 0; in the short form nothing is
        // written at all.
        if(useSequence)
        {
            switch(type)
            {
                case 13:
                case 15:
                case 16:
                case 17:
                case 18:
                case 20:
                    lastPayload[9] = type;
                    break;
                default:
                    lastPayload[9] = 0;
                    break;
            }

            return lastPayload;
        }else{
            return lastPayload;
        }
    }

    /**
     * writes the header; a seq id of -1 gives a short header without sequence
     * @param a
     * @param b
     * @param c
     */
    private void initHeader(byte a, byte b, byte c, int msgSeqId)
    {
        useSequence = msgSeqId!=-1;

        if(useSequence){
            lastPayload = new byte[11+defaultBody.length];
            lastPayload[3]  = 0x00;

            lastPayload[4]  = 0x00;
            lastPayload[0]  = a;
            lastPayload[1]  = b;
            lastPayload[2]  = c;

            lastPayload[7]  = ByteUtil.getUShortB0(msgSeqId);
            lastPayload[8]  = ByteUtil.getUShortB1(msgSeqId);
            // body length
            lastPayload[10] = ByteUtil.getUByte(defaultBody.length);

            offset = 11;

            for(byte code:defaultBody){
                lastPayload[offset ++] = code;
            }
        }else{
            lastPayload = new byte[]{a,b,c,0x00,0x00};
            offset = 5;
        }
    }
}

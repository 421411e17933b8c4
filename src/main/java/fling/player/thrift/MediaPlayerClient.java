/*
 * Implements MediaPlayer as a synchronous Thrift client. Each method writes a CALL message with a
 * fresh sequence number and its argument struct, flushes the transport, then blocks reading the
 * reply from the input protocol. A reply of EXCEPTION type is read and thrown as a
 * TApplicationException. A reply whose sequence id differs from the one just sent is rejected.
 * Otherwise the result struct is parsed field by field, for most methods into a result holder,
 * yielding the return value or the server's SimplePlayerException. The seqId counter and both
 * protocols are shared by every method, and each method rethrows whatever it catches through
 * sneakyThrow.
 */
package fling.player.thrift;

import com.amazon.whisperlink.service.fling.media.SimplePlayerException;

import app.util.thrift.helpers.ThriftArgsWriter;
import discovery.rpc.Listener;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;

/**
 * Every call writes a whole request and reads a whole reply on one protocol pair, with no
 * synchronization here, so one call must finish before another starts on the same instance.
 */
public class MediaPlayerClient extends TServiceClient implements MediaPlayer {
    /**
     * Incremented before each request, so a new client sends 1 on its first call and 2 on its
     * second. A normal reply is accepted only when its seqid equals the value just sent.
     */
    public int seqId;
    /**
     * Stored here as well as in TServiceClient; every method reads and writes through these two
     * fields, and the getters below return them.
     */
    public TProtocol inputProtocol;
    public TProtocol outputProtocol;

    /**
     * Lets generic Thrift code build a MediaPlayerClient from protocols without naming this class.
     */
    public static class MediaPlayerClientFactory implements TServiceClientFactory {
        @Override
        public TServiceClient getClient(final TProtocol protocol) {
            // The single protocol serves for both requests and replies.
            return new MediaPlayerClient(protocol, protocol);
        }

        @Override
        public TServiceClient getClient(final TProtocol inputProtocol, final TProtocol outputProtocol) {
            return new MediaPlayerClient(inputProtocol, outputProtocol);
        }
    }

    @Override
    public TProtocol getInputProtocol() {
        return this.inputProtocol;
    }

    @Override
    public TProtocol getOutputProtocol() {
        return this.outputProtocol;
    }

    /**
     * Passing the protocols to super and keeping them locally means the getters and the call
     * methods see the same objects.
     */
    public MediaPlayerClient(final TProtocol inputProtocol, final TProtocol outputProtocol) {
        super(inputProtocol, outputProtocol);
        this.inputProtocol = inputProtocol;
        this.outputProtocol = outputProtocol;
    }

    /**
     * Fetches the current MediaInfo. A SimplePlayerException sent by the server is thrown instead,
     * and a reply carrying neither field raises a missing-result error.
     */
    @Override // fling.player.thrift.MediaPlayer
    public MediaInfo getMediaInfo() {
        try {
            // Message type 1 is CALL. The pre-increment makes the new seqId both the value sent
            // and the value the reply must echo.
            this.outputProtocol.writeMessageBegin(new TMessage("getMediaInfo", (byte) 1, ++this.seqId));
            // getMediaInfo takes no arguments, so only an empty getMediaInfo_args struct follows
            // the header.
            ThriftArgsWriter.writeEmptyStruct("getMediaInfo_args", this.outputProtocol);
            this.outputProtocol.writeMessageEnd();
            // The flush must come before the read; otherwise buffered request bytes may not reach
            // the server, and readMessageBegin would be left waiting for a reply.
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            // Type 3 is EXCEPTION, a Thrift-level failure on the server side. Its seqid is not
            // compared. The body is read and the message ended before the throw, so the stream
            // stays at a message boundary.
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                // The holder starts with both fields null; only fields that actually arrive are
                // filled in.
                final GetMediaInfoResult getMediaInfoResult = new GetMediaInfoResult();
                // Read the result struct: field 0 holds the return value, field 1 the exception.
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    final TField field = inputProtocol.readFieldBegin();
                    // Type 0 is the STOP marker that closes the struct. Both the struct and the
                    // message are ended before returning or throwing, so the next call starts on a
                    // fresh message.
                    if (field.type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        // A MediaInfo that arrived wins even if an error field also arrived.
                        if (getMediaInfoResult.mediaInfo != null) {
                            return getMediaInfoResult.mediaInfo;
                        }
                        if (getMediaInfoResult.error != null) {
                            throw getMediaInfoResult.error;
                        }
                        // Code 5 is MISSING_RESULT: the reply had neither field 0 nor field 1 of
                        // struct type.
                        throw new TApplicationException(5, "getMediaInfo failed: unknown result");
                    }
                    // A field is read only when both its id and its type match. A field 0 of any
                    // other type falls through to the skip below.
                    if (field.id == 0 && field.type == 12) {
                        (getMediaInfoResult.mediaInfo = new MediaInfo()).read(inputProtocol);
                    } else if (field.id == 1 && field.type == 12) {
                        (getMediaInfoResult.error = new SimplePlayerException()).read(inputProtocol);
                    } else {
                        // skip consumes the value of an unknown or mistyped field according to its
                        // wire type, so the reader stays aligned for the next field header.
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    inputProtocol.readFieldEnd();
                }
            } else {
                // Code 4 is BAD_SEQUENCE_ID: the reply carries a seqid other than the one this
                // call sent.
                throw new TApplicationException(4, "getMediaInfo failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            // sneakyThrow rethrows the caught throwable itself, so a TApplicationException or
            // SimplePlayerException reaches the caller unwrapped even though MediaPlayer declares
            // no checked exceptions. The throw keyword here only satisfies Java's rule that the
            // method must not complete normally.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sends one command string and returns nothing. Success is a reply struct that carries no
     * error.
     */
    @Override // fling.player.thrift.MediaPlayer
    public void sendCommand(final String command) {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("sendCommand", (byte) 1, ++this.seqId));
            final CommandArgs commandArgs = new CommandArgs(command);
            final TProtocol outputProtocol = this.outputProtocol;
            // Unlike the no-argument calls, this one opens the argument struct and then writes its
            // field and stop marker inline.
            ThriftArgsWriter.writeStructBegin("sendCommand_args", outputProtocol);
            // A null command leaves field 1 out entirely; it is not sent as an empty string.
            if (commandArgs.command != null) {
                outputProtocol.writeFieldBegin(CommandArgs.commandField);
                outputProtocol.writeString(commandArgs.command);
                outputProtocol.writeFieldEnd();
            }
            outputProtocol.writeFieldStop();
            outputProtocol.writeStructEnd();
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                // The holder only ever receives the error, since sendCommand has no return value.
                final SendCommandResult sendCommandResult = new SendCommandResult();
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    final TField field = inputProtocol.readFieldBegin();
                    if (field.type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        // An empty result struct means success; only a SimplePlayerException in
                        // field 1 turns into a throw.
                        if (sendCommandResult.error != null) {
                            throw sendCommandResult.error;
                        }
                        return;
                    }
                    // Field 0 is never read here, so anything arriving under id 0 is skipped.
                    if (field.id == 1 && field.type == 12) {
                        (sendCommandResult.error = new SimplePlayerException()).read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    inputProtocol.readFieldEnd();
                }
            } else {
                // Same BAD_SEQUENCE_ID check as every other call, with the method name in the
                // message.
                throw new TApplicationException(4, "sendCommand failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Loads a media source on the player. The five arguments go out as setMediaSource_args fields
     * in code order: source, metadataJson, autoPlay, playInBg, info.
     */
    @Override // fling.player.thrift.MediaPlayer
    public void setMediaSource(final String source, final String metadataJson, final boolean autoPlay, final boolean playInBg, final String info) {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("setMediaSource", (byte) 1, ++this.seqId));
            final PlayArgs playArgs = new PlayArgs(source, metadataJson, autoPlay, playInBg, info);
            final TProtocol outputProtocol = this.outputProtocol;
            ThriftArgsWriter.writeStructBegin("setMediaSource_args", outputProtocol);
            // Null strings are left out of the struct. For example, setMediaSource(url, null,
            // true, false, null) sends only source, autoPlay and playInBg.
            if (playArgs.source != null) {
                outputProtocol.writeFieldBegin(PlayArgs.sourceField);
                outputProtocol.writeString(playArgs.source);
                outputProtocol.writeFieldEnd();
            }
            if (playArgs.metadataJson != null) {
                outputProtocol.writeFieldBegin(PlayArgs.metadataJsonField);
                outputProtocol.writeString(playArgs.metadataJson);
                outputProtocol.writeFieldEnd();
            }
            // Primitive booleans cannot be absent, so both flags are always written, false
            // included.
            outputProtocol.writeFieldBegin(PlayArgs.autoPlayField);
            outputProtocol.writeBool(playArgs.autoPlay);
            outputProtocol.writeFieldEnd();
            outputProtocol.writeFieldBegin(PlayArgs.playInBgField);
            outputProtocol.writeBool(playArgs.playInBg);
            outputProtocol.writeFieldEnd();
            if (playArgs.info != null) {
                outputProtocol.writeFieldBegin(PlayArgs.infoField);
                outputProtocol.writeString(playArgs.info);
                outputProtocol.writeFieldEnd();
            }
            // The stop marker must follow the last field, or the reader on the other side cannot
            // find the end of the struct.
            outputProtocol.writeFieldStop();
            outputProtocol.writeStructEnd();
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                final SetMediaSourceResult setMediaSourceResult = new SetMediaSourceResult();
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    final TField field = inputProtocol.readFieldBegin();
                    if (field.type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        // An empty reply struct is success; a SimplePlayerException read from
                        // field 1 is thrown unchanged.
                        if (setMediaSourceResult.error != null) {
                            throw setMediaSourceResult.error;
                        }
                        return;
                    }
                    if (field.id == 1 && field.type == 12) {
                        (setMediaSourceResult.error = new SimplePlayerException()).read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    inputProtocol.readFieldEnd();
                }
            } else {
                throw new TApplicationException(4, "setMediaSource failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Moves playback. The mode goes out as its i32 value and the target as i64 milliseconds.
     */
    @Override // fling.player.thrift.MediaPlayer
    public void seek(final SeekMode seekMode, final long positionMilliseconds) {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("seek", (byte) 1, ++this.seqId));
            final SeekArgs seekArgs = new SeekArgs(seekMode, positionMilliseconds);
            final TProtocol outputProtocol = this.outputProtocol;
            ThriftArgsWriter.writeStructBegin("seek_args", outputProtocol);
            // A null mode drops that field, but the position is still written. For example,
            // seek(null, 30000) sends only position 30000.
            if (seekArgs.seekMode != null) {
                outputProtocol.writeFieldBegin(SeekArgs.seekModeField);
                // The enum travels as its numeric value, not its name.
                outputProtocol.writeI32(seekArgs.seekMode.value);
                outputProtocol.writeFieldEnd();
            }
            // Written unconditionally, so a position of 0 is sent as an explicit field.
            outputProtocol.writeFieldBegin(SeekArgs.positionMillisecondsField);
            outputProtocol.writeI64(seekArgs.positionMilliseconds);
            outputProtocol.writeFieldEnd();
            outputProtocol.writeFieldStop();
            outputProtocol.writeStructEnd();
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                final SeekResult seekResult = new SeekResult();
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    final TField field = inputProtocol.readFieldBegin();
                    if (field.type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        // As with the other void calls, an error in field 1 is thrown and an empty
                        // struct returns normally.
                        if (seekResult.error != null) {
                            throw seekResult.error;
                        }
                        return;
                    }
                    if (field.id == 1 && field.type == 12) {
                        (seekResult.error = new SimplePlayerException()).read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    inputProtocol.readFieldEnd();
                }
            } else {
                throw new TApplicationException(4, "seek failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Registers a listener with the player; the listener serializes itself through its own write
     * method inside field cb.
     */
    @Override // fling.player.thrift.MediaPlayer
    public void addStatusCallback(final Listener listener) {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("addStatusCallback", (byte) 1, ++this.seqId));
            final AddStatusCallbackArgs addStatusCallbackArgs = new AddStatusCallbackArgs(listener);
            final TProtocol outputProtocol = this.outputProtocol;
            ThriftArgsWriter.writeStructBegin("addStatusCallback_args", outputProtocol);
            // A null listener produces an args struct that holds only the stop marker.
            if (addStatusCallbackArgs.callback != null) {
                outputProtocol.writeFieldBegin(AddStatusCallbackArgs.CALLBACK_FIELD_DESC);
                addStatusCallbackArgs.callback.write(outputProtocol);
                outputProtocol.writeFieldEnd();
            }
            outputProtocol.writeFieldStop();
            outputProtocol.writeStructEnd();
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                // The result struct has no fields; skip whatever arrives.
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    // Only the field type is needed here, because no field value is kept; skip
                    // still has to consume each value so the STOP marker can be reached.
                    final byte type = inputProtocol.readFieldBegin().type;
                    if (type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        return;
                    }
                    // Every field is skipped, an id-1 struct included, so this call returns
                    // normally whatever the result struct holds.
                    TProtocolUtil.skip(inputProtocol, type);
                    inputProtocol.readFieldEnd();
                }
            } else {
                throw new TApplicationException(4, "addStatusCallback failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Unregisters a listener. The argument is wrapped in CallbackArgs, and the reply is handled
     * exactly as in addStatusCallback.
     */
    @Override // fling.player.thrift.MediaPlayer
    public void removeStatusCallback(final Listener listener) {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("removeStatusCallback", (byte) 1, ++this.seqId));
            final CallbackArgs callbackArgs = new CallbackArgs(listener);
            final TProtocol outputProtocol = this.outputProtocol;
            ThriftArgsWriter.writeStructBegin("removeStatusCallback_args", outputProtocol);
            // As with add, a null listener omits the field and sends an empty args struct.
            if (callbackArgs.callback != null) {
                outputProtocol.writeFieldBegin(CallbackArgs.callbackField);
                callbackArgs.callback.write(outputProtocol);
                outputProtocol.writeFieldEnd();
            }
            outputProtocol.writeFieldStop();
            outputProtocol.writeStructEnd();
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                // The result struct has no fields; skip whatever arrives.
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    // As in addStatusCallback, every field in the reply is discarded and only the
                    // STOP marker ends the loop.
                    final byte type = inputProtocol.readFieldBegin().type;
                    if (type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        return;
                    }
                    TProtocolUtil.skip(inputProtocol, type);
                    inputProtocol.readFieldEnd();
                }
            } else {
                throw new TApplicationException(4, "removeStatusCallback failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the duration the player reports, as an i64. A SimplePlayerException from the server
     * is thrown instead.
     */
    @Override // fling.player.thrift.MediaPlayer
    public long getDuration() {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("getDuration", (byte) 1, ++this.seqId));
            ThriftArgsWriter.writeEmptyStruct("getDuration_args", this.outputProtocol);
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                final GetDurationResult getDurationResult = new GetDurationResult();
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    final TField field = inputProtocol.readFieldBegin();
                    if (field.type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        // The flag, not the value, decides success. A duration of 0 read from
                        // field 0 still returns 0, while a reply with no field 0 falls through to
                        // the error check.
                        if (getDurationResult.durationSet[0]) {
                            return getDurationResult.duration;
                        }
                        if (getDurationResult.error != null) {
                            throw getDurationResult.error;
                        }
                        // Code 5, MISSING_RESULT, is raised when neither a duration nor an error
                        // arrived.
                        throw new TApplicationException(5, "getDuration failed: unknown result");
                    }
                    // Type 10 is I64. A field 0 with any other type is skipped and leaves the flag
                    // false.
                    if (field.id == 0 && field.type == 10) {
                        getDurationResult.duration = inputProtocol.readI64();
                        getDurationResult.durationSet[0] = true;
                    } else if (field.id == 1 && field.type == 12) {
                        (getDurationResult.error = new SimplePlayerException()).read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    inputProtocol.readFieldEnd();
                }
            } else {
                throw new TApplicationException(4, "getDuration failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the current playback position through the same exchange as getDuration, using the
     * same set-flag check.
     */
    @Override // fling.player.thrift.MediaPlayer
    public long getPosition() {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("getPosition", (byte) 1, ++this.seqId));
            ThriftArgsWriter.writeEmptyStruct("getPosition_args", this.outputProtocol);
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                final GetPositionResult getPositionResult = new GetPositionResult();
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    final TField field = inputProtocol.readFieldBegin();
                    if (field.type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        // Example: a reply holding field 0 = 12500 sets the flag and returns
                        // 12500, even if an error field also came in the same struct.
                        if (getPositionResult.positionSet[0]) {
                            return getPositionResult.position;
                        }
                        if (getPositionResult.error != null) {
                            throw getPositionResult.error;
                        }
                        // Reached only when the struct closed without a usable field 0 or field 1.
                        throw new TApplicationException(5, "getPosition failed: unknown result");
                    }
                    if (field.id == 0 && field.type == 10) {
                        getPositionResult.position = inputProtocol.readI64();
                        getPositionResult.positionSet[0] = true;
                    } else if (field.id == 1 && field.type == 12) {
                        (getPositionResult.error = new SimplePlayerException()).read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    inputProtocol.readFieldEnd();
                }
            } else {
                throw new TApplicationException(4, "getPosition failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the player's PlayerStatus, read as a nested struct from field 0.
     */
    @Override // fling.player.thrift.MediaPlayer
    public PlayerStatus getStatus() {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("getStatus", (byte) 1, ++this.seqId));
            ThriftArgsWriter.writeEmptyStruct("getStatus_args", this.outputProtocol);
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                final GetStatusResult getStatusResult = new GetStatusResult();
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    final TField field = inputProtocol.readFieldBegin();
                    if (field.type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        // A non-null status means field 0 was read, and it takes precedence over
                        // any error.
                        if (getStatusResult.status != null) {
                            return getStatusResult.status;
                        }
                        if (getStatusResult.error != null) {
                            throw getStatusResult.error;
                        }
                        throw new TApplicationException(5, "getStatus failed: unknown result");
                    }
                    // Both ids use type 12, so a mistyped field 0 is skipped and may lead to the
                    // missing-result error below.
                    if (field.id == 0 && field.type == 12) {
                        (getStatusResult.status = new PlayerStatus()).read(inputProtocol);
                    } else if (field.id == 1 && field.type == 12) {
                        (getStatusResult.error = new SimplePlayerException()).read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    inputProtocol.readFieldEnd();
                }
            } else {
                throw new TApplicationException(4, "getStatus failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Pauses playback. It sends an empty pause_args struct, and the reply can carry only an error.
     */
    @Override // fling.player.thrift.MediaPlayer
    public void pause() {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("pause", (byte) 1, ++this.seqId));
            ThriftArgsWriter.writeEmptyStruct("pause_args", this.outputProtocol);
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                final PauseResult pauseResult = new PauseResult();
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    final TField field = inputProtocol.readFieldBegin();
                    if (field.type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        // A SimplePlayerException in field 1 is the only way this call reports a
                        // player-side failure.
                        if (pauseResult.error != null) {
                            throw pauseResult.error;
                        }
                        return;
                    }
                    if (field.id == 1 && field.type == 12) {
                        (pauseResult.error = new SimplePlayerException()).read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    inputProtocol.readFieldEnd();
                }
            } else {
                throw new TApplicationException(4, "pause failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts playback through the same exchange as pause, under the method name play.
     */
    @Override // fling.player.thrift.MediaPlayer
    public void play() {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("play", (byte) 1, ++this.seqId));
            ThriftArgsWriter.writeEmptyStruct("play_args", this.outputProtocol);
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                final PlayResult playResult = new PlayResult();
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    final TField field = inputProtocol.readFieldBegin();
                    if (field.type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        // An empty result struct returns normally; an error in field 1 is thrown
                        // unchanged.
                        if (playResult.error != null) {
                            throw playResult.error;
                        }
                        return;
                    }
                    if (field.id == 1 && field.type == 12) {
                        (playResult.error = new SimplePlayerException()).read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    inputProtocol.readFieldEnd();
                }
            } else {
                throw new TApplicationException(4, "play failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Stops playback; the request and reply have the same shape as pause and play.
     */
    @Override // fling.player.thrift.MediaPlayer
    public void stop() {
        try {
            this.outputProtocol.writeMessageBegin(new TMessage("stop", (byte) 1, ++this.seqId));
            ThriftArgsWriter.writeEmptyStruct("stop_args", this.outputProtocol);
            this.outputProtocol.writeMessageEnd();
            this.outputProtocol.getTransport().flush();
            final TMessage msg = this.inputProtocol.readMessageBegin();
            if (msg.type == 3) {
                final TApplicationException x = TApplicationException.read(this.inputProtocol);
                this.inputProtocol.readMessageEnd();
                throw x;
            } else if (msg.seqid == this.seqId) {
                final StopResult stopResult = new StopResult();
                final TProtocol inputProtocol = this.inputProtocol;
                inputProtocol.readStructBegin();
                while (true) {
                    final TField field = inputProtocol.readFieldBegin();
                    if (field.type == 0) {
                        inputProtocol.readStructEnd();
                        this.inputProtocol.readMessageEnd();
                        // As with pause and play, only a SimplePlayerException read from field 1
                        // makes stop fail after a well-formed reply.
                        if (stopResult.error != null) {
                            throw stopResult.error;
                        }
                        return;
                    }
                    if (field.id == 1 && field.type == 12) {
                        (stopResult.error = new SimplePlayerException()).read(inputProtocol);
                    } else {
                        TProtocolUtil.skip(inputProtocol, field.type);
                    }
                    inputProtocol.readFieldEnd();
                }
            } else {
                throw new TApplicationException(4, "stop failed: out of sequence response");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable object is thrown as is.
        // Callers write throw sneakyThrow(x) so that Java treats the call site as never completing
        // normally.
        throw (T) thrown;
    }
}

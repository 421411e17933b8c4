/*
 * Serves incoming Thrift calls named onStatusChanged: it decodes the arguments, looks the device
 * up by uuid in the registry, and passes the converted status and position to each of that
 * device's status listeners, writing no reply. Any other method name gets an exception reply
 * carrying the caller's name and seqid. A protocol error while decoding gets one too, and process
 * then returns false.
 */
package fling.player.thrift;

import android.util.Log;

import fling.controller.api.StatusListener;
import fling.controller.impl.DeviceRegistry;
import fling.controller.impl.PlayerDevice;
import fling.controller.impl.StatusCallbackHandler;

import java.util.Iterator;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;

public class StatusChangeProcessor<I extends StatusCallbackHandler> implements TProcessor {
  public StatusCallbackHandler handler;
  
  public StatusChangeProcessor(StatusCallbackHandler handler) {
    this.handler = handler;
  }
  
  public boolean process(TProtocol iprot, TProtocol oprot) throws TException {
    TMessage msg = iprot.readMessageBegin();
    try {
      if (msg.name.equals("onStatusChanged")) {
        StatusChangedArgs args = new StatusChangedArgs();
        args.read(iprot);
        iprot.readMessageEnd();
        // Notify every status listener of the device with the given uuid
        PlayerDevice device = DeviceRegistry.devicesByUuid.get(args.deviceUuid);
        // A uuid with no registered device drops the update, and process still returns true.
        if (device != null) {
          Iterator<StatusListener> iterator = device.statusListeners.iterator();
          while (iterator.hasNext()) {
            StatusListener listener = iterator.next();
            // Each listener call is caught and logged on its own, so one failing listener doesn't
            // stop the rest from being notified.
            try {
              listener.onStatusChange(device.convertStatus(args.status), args.position);
            } catch (Exception e) {
              Log.e("PlayerDeviceImpl", "Error calling status listener", e);
            }
          }
        }
        return true;
      } 
      // An unknown method still has its argument struct skipped and its message closed before the
      // exception reply is written, so the input stays aligned.
      TProtocolUtil.skip(iprot, (byte)12);
      iprot.readMessageEnd();
      TApplicationException x = new TApplicationException(1, "Invalid method name: '" + msg.name + "'");
      oprot.writeMessageBegin(new TMessage(msg.name, (byte)3, msg.seqid));
      x.write(oprot);
      oprot.writeMessageEnd();
      oprot.getTransport().flush();
    } catch (TProtocolException e) {
      iprot.readMessageEnd();
      TApplicationException x = new TApplicationException(7, e.getMessage());
      oprot.writeMessageBegin(new TMessage(msg.name, (byte)3, msg.seqid));
      x.write(oprot);
      oprot.writeMessageEnd();
      oprot.getTransport().flush();
      return false;
    } 
    return true;
  }
}

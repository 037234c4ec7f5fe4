package kd.bos.nocode.ws;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.websocket.WebSocketServiceHelper;

/**
 * Sends messages to a user's browser through the host's push service.
 */
public class WsMessageSender {

    public static final String OPEN_FORM_DESIGNER = "openFormDesigner";

    /** Tells the user's front end to open the form of baseInfo (id, name, bizappid) in the designer. */
    public static void sendOpenFormDesignerMsg(long userId, Map<String, Object> baseInfo) {
        Map<String, Object> msg = new HashMap<>(8);
        msg.put("type", OPEN_FORM_DESIGNER);
        msg.put("formId", baseInfo.get("id"));
        msg.put("formName", baseInfo.get("name"));
        msg.put("appId", baseInfo.get("bizappid"));
        WebSocketServiceHelper.sendMessage(String.valueOf(userId), SerializationUtils.toJsonString(msg));
    }
}

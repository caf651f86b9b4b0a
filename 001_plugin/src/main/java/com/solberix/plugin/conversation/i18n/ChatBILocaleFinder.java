/*
 * Points the platform's locale lookup at the chatbi resource bundle path inside this package.
 */
package com.solberix.plugin.conversation.i18n;

import com.fr.stable.fun.impl.AbstractLocaleFinder;

public class ChatBILocaleFinder extends AbstractLocaleFinder {
    public String find() {
        return "com/solberix/plugin/conversation/i18n/chatbi";
    }
}

// Stand-in for the com.lanretro.lib framework, written for this project; not the real library.
package com.lanretro.lib.msg;

import java.util.ArrayList;

/**
 * Stand-in for the framework's list of single messages that waited together.
 */
public class MessageList extends ArrayList<Message> {

    private static final long serialVersionUID = 1L;
}

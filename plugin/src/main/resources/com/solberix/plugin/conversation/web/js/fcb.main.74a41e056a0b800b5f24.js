/* Placeholder for the ChatBI main script (ConversationComponentMain). The front end is built elsewhere; this file only lets the path resolve. */

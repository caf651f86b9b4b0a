/* Placeholder for the ChatBI FineUI script (ConversationComponentFui). The front end is built elsewhere; this file only lets the path resolve. */

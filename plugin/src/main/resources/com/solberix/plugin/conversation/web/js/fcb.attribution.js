/* Placeholder for the ChatBI attribution script of the data center (ConversationDCAttributionComponent). The front end is built elsewhere; this file only lets the path resolve. */

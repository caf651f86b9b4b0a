/* Placeholder for the entry module of the Dora chat, share and explore pages (manifest-dora-chat.json). The front end is built elsewhere; this file only lets the path resolve. */

/* Placeholder for the Dora script of the platform and public link pages (DoraComponentMain, DoraPublicLinkComponent). The front end is built elsewhere; this file only lets the path resolve. */

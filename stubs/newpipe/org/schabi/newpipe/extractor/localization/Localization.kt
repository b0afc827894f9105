// Stand-in for the NewPipe extractor library's Localization, which no registry serves here.
package org.schabi.newpipe.extractor.localization

/** Language and country sent with each request (hl, gl). */
class Localization(val languageCode: String, val countryCode: String)

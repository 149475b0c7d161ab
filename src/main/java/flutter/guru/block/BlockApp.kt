/*
 * The app's Application; all start-up behaviour comes from GuruApp.
 */
package flutter.guru.block

import app.guru.system.GuruApp

class BlockApp : GuruApp()

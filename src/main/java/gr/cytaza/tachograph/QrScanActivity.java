/*
 * Declares an empty fragment screen that inherits everything from MyFragment.
 */
package gr.cytaza.tachograph;

public class QrScanActivity extends MyFragment {
}

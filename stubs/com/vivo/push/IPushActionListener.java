// Stand-in for vivo Push's IPushActionListener (not served); the app implements none of its methods.
package com.vivo.push;

public interface IPushActionListener {
}

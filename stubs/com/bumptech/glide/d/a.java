// Stand-in for the image library's configuration module type (an obfuscated name that no registry
// serves), written from GlideConfiguration: a module changes the builder before the library starts.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}

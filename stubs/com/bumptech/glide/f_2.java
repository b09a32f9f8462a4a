// Stand-in for the image library's builder (an obfuscated name that no registry serves), written from
// GlideConfiguration: it holds the decode format that a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}

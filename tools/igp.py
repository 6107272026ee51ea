"""Builds /dataIGP, the promotion browser's pack, in MenuScreen's own format (blank placeholder art, DejaVu glyphs)."""
import struct, zlib

# 0-2 promo texts, 3 category, 4/5 list titles, 6 operator, 7 orange, 8/9 labels, 10-14 and 15-19 list items.
# MenuScreen shows them in capitals from glyphs 32-127, so they carry no accents.
STRINGS = ["JEU UN", "JEU DEUX", "JEU TROIS", "AUTRES OFFRES", "NOUVEAUTES", "MEILLEURES VENTES",
           "BOUTIQUE OPERATEUR", "VISITEZ LA BOUTIQUE", "APPUYEZ SUR OK", "TELECHARGEZ",
           "NOUVEAU 1", "NOUVEAU 2", "NOUVEAU 3", "NOUVEAU 4", "AUTRES JEUX", "TOP 1", "TOP 2", "TOP 3", "TOP 4",
           "AUTRES SUCCES"]


def png(w, h, rgb=0xFFFFFF):
    """Palette PNG, fully transparent: entry 0 is rgb (opaque, for recolorImage), entry 1 is clear."""
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", rgb.to_bytes(3, "big") + b"\0\0\0") + chunk(b"tRNS", b"\xff\0")
            + chunk(b"IDAT", zlib.compress((b"\0" + b"\1" * w) * h)) + chunk(b"IEND", b""))


def cell(c):
    """Top left of character c's 6x8 cell in the glyph sheet, 16 cells a row from char 32."""
    return (c - 32) % 16 * 6, (c - 32) // 16 * 8


def glyph_sheet(codes):
    """Characters in 6x8 cells, 16 a row: white DejaVu Sans Mono glyphs with a black shadow one pixel
    down and right. Black is the first opaque palette entry, the one MenuScreen turns red for glyph set 1."""
    from PIL import ImageFont
    from genres import FONT_DIR, glyph, png as palette_png
    f = ImageFont.truetype(FONT_DIR + "DejaVuSansMono.ttf", 8)
    top = f.getbbox("A")[1]
    pix = bytearray(96 * 48)
    for c in codes:
        x0, y0 = cell(c)
        ink = glyph(f, c, (5, 7), top).tobytes()
        dots = [(y0 + i // 5) * 96 + x0 + i % 5 for i in range(35) if ink[i]]
        for at in dots:
            pix[at + 97] = 1  # shadow first, so a neighbouring dot's ink covers it
        for at in dots:
            pix[at] = 2
    return palette_png(96, 48, pix, [0x000000, 0xFFFFFF])


def rec(*imgs):
    return b"".join(struct.pack("<H", len(p)) + p for p in imgs)


def build_dataigp():
    data, ends = b"", []  # every string is followed by one separator byte; ends[i] = start of string i + 1
    for s in STRINGS:
        data += s.encode("ascii") + b"\0"
        ends.append(len(data))
    ends.pop()  # the last end is implicit (the total length)
    strings = struct.pack("<HH", 0, len(data)) + data + struct.pack("<HH", 0, len(STRINGS)) + struct.pack("<%dH" % len(ends), *ends)
    codes = range(32, 128)  # 6x8 cells, 16 per row; char 32 sets the line height
    glyphs = rec(glyph_sheet(codes)) + struct.pack("<HH", 6 * len(codes), 255) + b"".join(
        struct.pack("<HBBBB", c, *cell(c), 6, 8) for c in codes)
    icons = rec(*[png(w, h) for w, h in [(8, 14)] * 4 + [(16, 12)] * 2 + [(100, 20), (16, 16)]])
    # 0 strings, 1 glyphs, 2 icons (arrows on/off x2, soft keys, default title, list "more"), 3-5 promo titles,
    # 6 help/operator art (FF3300 is recoloured), 7/8 list icons, 9 unused, 10 orange title + corner icon
    entries = [strings, glyphs, icons, rec(png(100, 20)), rec(png(100, 20)), rec(png(100, 20)),
               rec(png(64, 32, 0xFF3300)), rec(*[png(16, 16)] * 4), rec(*[png(16, 16)] * 4), b"",
               rec(png(100, 20), png(16, 16))]
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return struct.pack("<H%dI" % len(offs), len(offs), *offs) + b"".join(entries)


if __name__ == "__main__":
    import sys
    open(sys.argv[1] if len(sys.argv) > 1 else "src/main/resources/dataIGP", "wb").write(build_dataigp())

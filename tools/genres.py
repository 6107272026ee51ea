"""Writes the game's resources into src/main/resources: placeholder sprite sheets (/1../12), fonts and
char map (/2), sounds (/13), /mg, texts (/FR, from texts_fr.py) and /dataIGP (from igp.py).
Run by hand from the repository root: python3 tools/genres.py (glyphs need Pillow and fonts-dejavu-core).
Sheet entry layout: see SpriteSheet.java."""
import os, struct, sys, zlib

OUT = "src/main/resources"
FONT_DIR = "/usr/share/fonts/truetype/dejavu/"


def png(w, h, pix, colours):
    """Palette PNG; pixel value 0 is transparent, value i > 0 is colours[i - 1]."""
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    pal = b"\0\0\0" + b"".join(c.to_bytes(3, "big") for c in colours)
    raw = b"".join(b"\0" + bytes(pix[y * w:(y + 1) * w]) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", pal) + chunk(b"tRNS", b"\0") + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def place(sizes, width=128):
    """Shelf layout of (w, h) boxes: returns their (x, y) and the image size."""
    width = max([width] + [w for w, h in sizes])
    x = y = row = 0
    pos = []
    for w, h in sizes:
        if x + w > width:
            x, y, row = 0, y + row, 0
        pos.append((x, y))
        x, row = x + w, max(row, h)
    return pos, width, y + row


def entry(images, rects, offsets, seqs=(), gap=0):
    """One sheet entry: palette PNGs, frames (x, y, w, h) + (ox, oy), sequences of (frame, ticks)."""
    b = bytes([len(images)]) + b"".join(struct.pack("<H", len(p)) + p for p in images)
    b += struct.pack("<H", len(rects)) + b"".join(struct.pack("<4H2h", *r, *o) for r, o in zip(rects, offsets))
    b += struct.pack("<H", len(seqs)) + b"".join(bytes([len(s)] + [v for f in s for v in f]) for s in seqs)
    return b + bytes([gap])


# A frame is (w, h, where, colour, style). where is the point the caller draws at (flags 0):
# c centre, t top centre, b bottom centre, l top left, or an (ox, oy) pair.
# style: 0 fill, 1 outline, 2 up triangle, 3 down triangle.
U = (4, 4, "l", 0x808080, 0)  # a frame no caller draws


def sheet(frames, seqs=()):
    pos, W, H = place([(f[0], f[1]) for f in frames])
    colours = sorted({f[3] for f in frames})
    pix = bytearray(W * H)
    offsets = []
    for (x0, y0), (w, h, where, colour, style) in zip(pos, frames):
        for y in range(h):
            for x in range(w):
                half = (y + 1) * w // (2 * h) if style == 2 else (h - y) * w // (2 * h)
                inside = (style == 0 or style == 1 and (x in (0, w - 1) or y in (0, h - 1))
                          or style > 1 and abs(2 * x + 1 - w) <= 2 * half)
                if inside:
                    pix[(y0 + y) * W + x0 + x] = colours.index(colour) + 1
        offsets.append(where if isinstance(where, tuple) else
                       {"c": (-(w // 2), -(h // 2)), "t": (-(w // 2), 0), "b": (-(w // 2), -h), "l": (0, 0)}[where])
    rects = [(x, y, f[0], f[1]) for (x, y), f in zip(pos, frames)]
    return entry([png(W, H, pix, colours)], rects, offsets, seqs)


BOX, ROW, HI, GOOD, BAD, BUBBLE, HOST = 0x2050A0, 0x304890, 0x5070D0, 0x208040, 0xA02020, 0x283048, 0xC08040
SHEETS = {  # pack name: its entries; comments give the sprites[] slots
    "1": [sheet([U, (40, 70, "b", c, 0), U, (50, 84, "b", c, 0), (24, 24, "c", c, 0)])  # 16-19 avatars
          for c in (0xE07070, 0x70C070, 0x7080E0, 0xE0D060)],
    "3": [sheet([(240, 320, "c", 0x102050, 0), U, U, U, U, U, (240, 320, "c", 0x183828, 0)])],  # 4 backgrounds
    "4": [sheet([(100, 30, "c", 0xA040A0, 0)])],  # 13 mode 1 title
    "5": [sheet([(40, 60, "c", HOST, 0), (40, 60, "c", 0xD09858, 0), (40, 60, "c", 0xA86830, 0)] + [U] * 17
                + [(120, 6, "t", BUBBLE, 0), (120, 8, "t", BUBBLE, 0), (120, 8, "t", BUBBLE, 0)],
                [[(0, 8)], [(1, 3), (2, 3)], [(0, 3), (1, 3)]]),  # 5 host, speech bubble
          sheet([(40, 60, "b", HOST, 0), (40, 30, "b", HOST, 0)], [[(1, 3), (0, 3)], [(0, 3)]]),  # 21 host
          sheet([(30, 16, "t", 0x404040, 0)])],  # 8 score box
    "6": [sheet([(100, 40, "l", 0x8040A0, 0), (100, 60, "c", 0x206060, 0), (100, 60, "c", 0x604020, 0)]),  # 0
          sheet([(110, 50, (-55, -70), 0xC0A020, 0)])],  # 1 title logo
    "7": [sheet([(100, 13, "t", ROW, 0), (100, 13, "t", HI, 0), (9, 5, "l", 0xFFFFFF, 2),  # 7 menu
                 (9, 5, "l", 0xFFFFFF, 2), (9, 5, "l", 0x8080A0, 2), (9, 5, "l", 0xFFFFFF, 3),
                 (9, 5, "l", 0x8080A0, 3), U, U, U, (100, 14, "t", 0x404040, 0), (100, 14, "t", 0x606020, 0),
                 (104, 15, "t", 0xFFFF00, 1)], [[(3, 4), (4, 4)], [(5, 4), (6, 4)]])],
    "8": [sheet([(102, h, (-40, 0), c, 0) for c in (BOX, GOOD, BAD) for h in (19, 31)]  # 6 label boxes
                + [U, (102, 66, (-40, 0), 0x8080FF, 1)], [[(k, 2)] for k in range(6)])],
    "9": [sheet([(120, 40, "t", BOX, 0), (124, 14, "t", ROW, 0), (124, 14, "t", HI, 0),  # 10 game boxes
                 (124, 14, "t", GOOD, 0), (124, 14, "t", BAD, 0), U, (120, 40, "t", BOX, 0), U, U,
                 (50, 17, (-20, -6), 0x101010, 0), U, (116, 4, "t", BUBBLE, 0), (116, 8, "t", BUBBLE, 0)]
                + [(116, 6, "t", BUBBLE, 0)] * 4 + [(30, 14, "t", 0x800000, 0), (110, 15, (-55, -6), ROW, 0)],
                [[(6, 2)], [(6, 2)], [(0, 2)], [(6, 2)]])],
    "10": [sheet([(30, 30, "c", 0x405060, 0), (24, 13, "c", 0x303030, 0), (24, 13, "c", 0x606000, 0),
                  (30, 13, "c", 0x303060, 0)]),  # 2 podium, score boxes, name plate
           sheet([(240, 320, "c", 0x182848, 0)])],  # 20 background
    "11": [sheet([(12, 40, (0, -20), 0x606060, 0)]),  # 24 banner
           sheet([(14, 72, "c", 0x303850, 0), U, (14, 72, "c", 0x303850, 0), (12, 12, "c", 0xFFFF00, 1)]),  # 11
           sheet([(22, 16, "c", 0x800000, 0), (12, 12, "c", 0x404040, 0), U, (8, 8, "c", 0x606060, 0),  # 12
                  (8, 8, "c", 0xFFD040, 0), (8, 8, "c", 0x40C040, 0)] + [(4, 4, "c", 0xFFFFFF, 0)] * 5),
           sheet([(100, 30, "c", 0xC0A020, 0)])],  # 14 mode 2 title
    "12": [sheet([(100, 30, "c", 0x20A0C0, 0)]),  # 15 mode 4 title
           sheet([(24, 40, "c", 0x505050, 0), U, (10, 70, "c", 0x202020, 0), (40, 24, "b", ROW, 0),  # 22 mode 4
                  (40, 24, "b", 0xFFD040, 1), (12, 14, "l", ROW, 0), (12, 14, "l", 0xFFD040, 1),
                  (50, 15, "l", HI, 0), (50, 15, "l", ROW, 0), (10, 10, "c", 0x40C040, 0),
                  (10, 10, "c", 0xC04040, 0), (10, 70, "c", 0xFFD040, 0)])],
}

# Fonts: every printable ISO-8859-1 character is a glyph; glyph 0 is the space.
CODES = [c for c in range(32, 256) if c < 127 or c >= 160]
TEXT_COLOURS = (0xFFFFFF, 0xB0B8C8, 0xFFD040)  # palettes 0 normal, 1 dim, 2 highlight


def glyph(f, c, size, top):
    """Character c of font f in a box of size (w, h), row top of the font at y 0, ink 1. Drawn
    alone so nothing spills into the next cell."""
    from PIL import Image, ImageDraw
    g = Image.new("L", size)
    d = ImageDraw.Draw(g)
    d.fontmode = "1"
    d.text((0, -top), chr(c), font=f, fill=1)
    return g


def font(name, size):
    from PIL import Image, ImageFont
    f = ImageFont.truetype(FONT_DIR + name, size)
    top, bottom = f.getbbox("\xc0\xc9\xca")[1], f.getbbox("gjpqy")[3]  # rarer taller marks are cut
    sizes = [(max(1, round(f.getlength(chr(c)))), bottom - top) for c in CODES]
    pos, W, H = place(sizes, 256)
    im = Image.new("L", (W, H))
    for c, p, s in zip(CODES, pos, sizes):
        im.paste(glyph(f, c, s, top), p)
    pix = [1 if v else 0 for v in im.tobytes()]
    rects = [(x, y, w, h) for (x, y), (w, h) in zip(pos, sizes)]
    return entry([png(W, H, pix, [c]) for c in TEXT_COLOURS], rects, [(0, 0)] * len(rects))


def char_map():
    m = bytearray(256)
    for i, c in enumerate(CODES):
        m[c] = i
    return b"\x08" + struct.pack("<H", 256) + m  # GameCanvas.readObject: byte array, 16-bit length


def midi(notes):
    """Standard MIDI file, one track: (pitch, ticks) pairs at 96 ticks a beat."""
    t = b"".join(bytes([0, 0x90, p, 0x60, d, 0x80, p, 0x40]) for p, d in notes) + b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(t)) + t


SOUNDS = [[(60, 48), (64, 48), (67, 48), (72, 96), (67, 48), (64, 48), (60, 96)],  # 0 menu music
          [(40, 24), (40, 72)],  # 1 buzzer
          [(67, 48), (64, 48), (60, 96)],  # 2 time up
          [(60, 32), (64, 32), (67, 32), (72, 96)],  # 3 jingle
          [(64, 24), (67, 24), (72, 72)],  # 4 correct
          [(45, 48), (44, 96)]]  # 5 wrong


def pack(entries):
    """GameCanvas pack: u16 entry count, u16 page count (1), u16 page start (0), u32 absolute
    offsets (count + 1), then the entries, each led by one byte the reader drops."""
    offs, o = [], 6 + 4 * (len(entries) + 1)
    for e in entries:
        offs.append(o)
        o += 1 + len(e)
    return (struct.pack("<3H", len(entries), 1, 0) + struct.pack("<%dI" % (len(offs) + 1), *offs, o)
            + b"".join(b"\0" + e for e in entries))


def strings(table):
    """GameCanvas.loadStrings: u32 count, u32 end offset of each string, ISO-8859-1 bytes."""
    data = [s.encode("iso-8859-1") for s in table]
    ends, n = [], 0
    for s in data:
        n += len(s)
        ends.append(n)
    return struct.pack("<%dI" % (len(ends) + 1), len(ends), *ends) + b"".join(data)


def main():
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    os.makedirs(OUT, exist_ok=True)
    files = {k: pack(v) for k, v in SHEETS.items()}
    files["2"] = pack([char_map(), font("DejaVuSans.ttf", 10), font("DejaVuSans-Bold.ttf", 11),
                       font("DejaVuSans-Bold.ttf", 10)])
    files["13"] = pack([midi(n) for n in SOUNDS])
    files["mg"] = png(8, 8, [1] * 64, [0xFF4020])
    try:
        from texts_fr import TABLES
        files["FR"] = pack([strings(t) for t in TABLES])
    except ImportError:
        print("tools/texts_fr.py missing: /FR skipped")
    try:
        from igp import build_dataigp
        files["dataIGP"] = build_dataigp()
    except ImportError:
        print("tools/igp.py missing: /dataIGP skipped")
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("/%s %d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
# Writes the CMS stand-in's sample media: small solid-colour PNGs (zlib/struct only) under
# files/images/ and one hand-laid one-page PDF (with exact xref offsets) under files/pdf/.
# The files are kept beside the server; run this only to re-create them: python3 make_media.py
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(width, height, rgb, stripe=None):
    """A truecolour PNG of one colour; stripe=(rgb, every) draws a grid line every `every` pixels."""
    rows = []
    for y in range(height):
        row = bytearray(b"\x00")  # filter type 0 for each scan line
        for x in range(width):
            on_line = stripe and (x % stripe[1] == 0 or y % stripe[1] == 0)
            row += bytes(stripe[0] if on_line else rgb)
        rows.append(bytes(row))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows), 9))
            + chunk(b"IEND", b""))


def pdf(lines):
    """A one-page A4 PDF showing `lines` in Helvetica, with a correct xref table."""
    text = "BT /F1 18 Tf 72 770 Td 24 TL " + " ".join(
        "(%s) '" % l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") for l in lines) + " ET"
    objects = [
        b"<< /Type /Catalog /Pages 2 0 R >>",
        b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R "
        b"/Resources << /Font << /F1 5 0 R >> >> >>",
        b"<< /Length %d >>\nstream\n" % len(text) + text.encode("latin-1") + b"\nendstream",
        b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
    ]
    out = bytearray(b"%PDF-1.4\n")
    offsets = []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % number + body + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    for offset in offsets:
        out += b"%010d 00000 n \n" % offset
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    return bytes(out)


IMAGES = {
    # name: (width, height, colour[, grid])
    "discover.png": (480, 320, (0xAC, 0x02, 0x2F)),
    "discover_thumb.png": (120, 90, (0xAC, 0x02, 0x2F)),
    "indulge.png": (480, 320, (0x9A, 0x59, 0xB5)),
    "indulge_thumb.png": (120, 90, (0x9A, 0x59, 0xB5)),
    "explore.png": (480, 320, (0x7E, 0xAE, 0x38)),
    "explore_thumb.png": (120, 90, (0x7E, 0xAE, 0x38)),
    "event.png": (480, 320, (0xF3, 0x9C, 0x12)),
    "event_thumb.png": (120, 90, (0xF3, 0x9C, 0x12)),
    "penang_island.png": (240, 160, (0x29, 0x80, 0xB9)),
    "seberang_perai.png": (240, 160, (0x16, 0xA0, 0x85)),
    "bus_route.png": (240, 160, (0x34, 0x49, 0x5E)),
    "route_map.png": (800, 600, (0xEC, 0xF0, 0xF1), ((0x95, 0xA5, 0xA6), 50)),
    "top5_heritage.png": (240, 160, (0xC0, 0x39, 0x2B)),
    "top5_food.png": (240, 160, (0xE6, 0x7E, 0x22)),
    "top5_beaches.png": (240, 160, (0x34, 0x98, 0xDB)),
    "coupon.png": (480, 320, (0xF1, 0xC4, 0x0F)),
    "coupon_thumb.png": (120, 90, (0xF1, 0xC4, 0x0F)),
    "ribbon.png": (200, 40, (0xE7, 0x4C, 0x3C)),
    "brochure_en.png": (120, 160, (0x27, 0xAE, 0x60)),
    "brochure_ms.png": (120, 160, (0x8E, 0x44, 0xAD)),
    "module.png": (480, 320, (0x1A, 0xBC, 0x9C)),
}

if __name__ == "__main__":
    images = os.path.join(HERE, "files", "images")
    os.makedirs(images, exist_ok=True)
    for name, spec in IMAGES.items():
        with open(os.path.join(images, name), "wb") as f:
            f.write(png(*spec))
    os.makedirs(os.path.join(HERE, "files", "pdf"), exist_ok=True)
    with open(os.path.join(HERE, "files", "pdf", "penang_visitor_guide.pdf"), "wb") as f:
        f.write(pdf(["Penang Visitor Guide", "", "George Town, a UNESCO World Heritage Site.",
                     "Sample brochure served by the CMS stand-in."]))

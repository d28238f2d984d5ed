#!/usr/bin/env python3
"""Writes the game's data into src/main/resources: one-colour placeholder images, silent MIDI
files, the .anj animations (format in SpriteSet.java) and the LV1_1 and LV1_2 maps (TileMap's
.sce format; typed records as Level.java reads them). Run from the project's root."""
import os, struct, zlib

OUT = "src/main/resources"


def png(name, w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    with open(os.path.join(OUT, name + ".png"), "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def midi(name):
    # One track that only rests for 480 ticks: a silent tune.
    track = b"\x83\x60\xff\x2f\x00"
    with open(os.path.join(OUT, name + ".mid"), "wb") as f:
        f.write(b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def anj(name, obj_type, image, w, h, body, hit, sequences=((2, 1),)):
    data = struct.pack(">b", obj_type) + struct.pack(">H", len(image)) + image.encode()
    data += struct.pack(">hhb", w, h, len(sequences))
    for ticks, frames in sequences:
        data += struct.pack(">bb", ticks, frames)
        for cell in range(frames):
            data += struct.pack(">bbbBBbbBB", cell, *body, *hit)
    with open(os.path.join(OUT, name + ".anj"), "wb") as f:
        f.write(data)


def record(flags, x, y, props):
    """props: (property id, int value) or (35, level name)."""
    body = b""
    for prop, value in props:
        if isinstance(value, str):
            body += struct.pack("<hh", 3 + 32, prop) + value.encode().ljust(32, b"\0")
        else:
            body += struct.pack("<hhi", 2, prop, value)
    return struct.pack("<hii", flags, x, y) + bytes(36) + struct.pack("<i", len(props)) + body


def sce(name, cols, ground, blocks, records):
    """ground: (first row, columns without ground); blocks: (col, row) of single blocks."""
    cells = [[-1] * cols for _ in range(8)]
    for row in range(ground[0], 8):
        for col in range(cols):
            if col not in ground[1]:
                cells[row][col] = 0
    for col, row in blocks:
        cells[row][col] = 16
    data = struct.pack("<iibbh", cols * 16, 8 * 16, 16, 16, 1 | 0x10 | 0x20)
    data += struct.pack("<i", 2) + b"tiles1".ljust(32, b"\0") + b"tiles2".ljust(32, b"\0") + struct.pack("<h", 32)
    data += struct.pack("<ii", cols, 8) + b"".join(struct.pack("<h", c) for row in cells for c in row)
    data += bytes(0 if c < 0 else 1 for row in cells for c in row)
    data += struct.pack("<i", len(records)) + b"".join(records)
    with open(os.path.join(OUT, name + ".sce"), "wb") as f:
        f.write(data)


os.makedirs(OUT, exist_ok=True)
for name, w, h, rgb in [("Logo1", 100, 50, (40, 60, 160)), ("ui", 72, 72, (48, 64, 80)), ("jiantou", 32, 16, (200, 200, 200)),
                        ("bullet", 16, 16, (240, 200, 40)), ("title", 176, 208, (20, 30, 90)), ("text", 96, 16, (255, 255, 255)),
                        ("heart", 10, 10, (220, 30, 30)), ("head", 14, 14, (230, 180, 130)), ("prop3", 14, 14, (250, 140, 0)),
                        ("icon_2", 16, 16, (90, 200, 90)), ("icon_3", 16, 16, (90, 90, 200)), ("icon_4", 16, 16, (200, 90, 200)),
                        ("icon_7", 16, 16, (200, 200, 90)), ("tiles1", 32, 16, (140, 90, 40)), ("tiles2", 16, 16, (120, 120, 120)),
                        ("hero", 16, 32, (40, 110, 240)), ("soldier", 16, 32, (220, 40, 40)), ("gunner", 16, 24, (150, 50, 200)),
                        ("medkit", 12, 12, (40, 200, 80)), ("oneup", 12, 12, (255, 120, 200)), ("gun", 8, 4, (255, 230, 0)),
                        ("missile", 12, 6, (255, 150, 0)), ("enemyshot", 6, 6, (255, 60, 0)), ("blast", 16, 16, (255, 255, 255)),
                        ("spark", 16, 16, (0, 230, 230)), ("door", 24, 32, (170, 120, 60))]:
    png(name, w, h, rgb)
for name in ("music0", "music1", "music2", "sound1", "sound2"):
    midi(name)

anj("hero", 0, "hero", 16, 32, (-8, -32, 16, 32), (-6, -28, 12, 24))
anj("soldier", 1, "soldier", 16, 32, (-8, -32, 16, 32), (-8, -32, 16, 32), ((3, 1),))
anj("gunner", 1, "gunner", 16, 24, (-8, -24, 16, 24), (-8, -24, 16, 24), ((3, 1),))
anj("medkit", 3, "medkit", 12, 12, (-6, -12, 12, 12), (-6, -12, 12, 12))
anj("oneup", 3, "oneup", 12, 12, (-6, -12, 12, 12), (-6, -12, 12, 12))
anj("gun", 6, "gun", 8, 4, (-4, -4, 8, 4), (-4, -4, 8, 4))
anj("missile", 6, "missile", 12, 6, (-6, -6, 12, 6), (-6, -6, 12, 6))
anj("enemyshot", 7, "enemyshot", 6, 6, (-3, -6, 6, 6), (-3, -6, 6, 6))
anj("blast", 8, "blast", 16, 16, (-8, -16, 16, 16), (-8, -16, 16, 16), ((4, 1),))
anj("spark", 8, "spark", 16, 16, (-8, -16, 16, 16), (-8, -16, 16, 16), ((4, 1),))
anj("door", 8, "door", 24, 32, (-12, -32, 24, 32), (-12, -32, 24, 32))

# Property ids as Level.setProperty reads them.
KIND, AI, HP, MAXHP, STEP, BASESTEP, ITEM, ARMOR, HURT, GRAVITY, TURN, DROP, DIR, IDLE = 0, 1, 2, 3, 4, 5, 6, 7, 9, 11, 12, 14, 15, 16
WX, WY, HOLD = 20, 21, 22
W, H = 0, 1
ACTION, VALUE, FLAGS, CODE, LEVEL = 30, 31, 32, 34, 35
player = [(KIND, 0), (AI, 0), (HP, 5), (MAXHP, 5), (STEP, 4), (BASESTEP, 10), (ITEM, 60), (ARMOR, 1), (GRAVITY, 1), (DIR, 1), (IDLE, 2)]
pickup = [(IDLE, 2), (ACTION, -6), (FLAGS, 1)]
# Level sorts the objects by x; these records are not.
sce("LV1_1", 40, (6, (14,)), ((25, 5),), [
    record(0, 300, 96, [(KIND, 3), (AI, 2), (HP, 20), (MAXHP, 20), (STEP, 2), (HURT, -1), (GRAVITY, 1), (TURN, 40),
                        (DROP, 2), (DIR, 3), (IDLE, 2)]),
    record(0, 40, 96, player),
    record(0, 130, 96, [(KIND, 13)] + pickup),
    record(0, 100, 96, [(KIND, 12)] + pickup),
    record(1, 0, 0, [(W, 64), (H, 128), (ACTION, -12), (VALUE, 1), (FLAGS, 1)]),
    record(1, 0, 0, [(W, 64), (H, 128), (ACTION, -11), (VALUE, 2), (FLAGS, 1)]),
    record(0, 616, 96, [(KIND, 90), (IDLE, 2)]),
    record(1, 600, 64, [(W, 32), (H, 32), (ACTION, -3), (LEVEL, "LV1_2"), (CODE, 1), (FLAGS, 1)]),
])
sce("LV1_2", 30, (6, ()), (), [
    record(0, 40, 96, player),
    record(0, 200, 96, [(KIND, 4), (AI, 1), (HP, 60), (MAXHP, 60), (STEP, 2), (BASESTEP, 6), (ITEM, 71), (ARMOR, 1),
                        (HURT, -1), (GRAVITY, 1), (DIR, 3), (IDLE, 4), (DROP, 3),
                        (WX, 110), (WY, 96), (HOLD, 30), (WX, 200), (WY, 96), (HOLD, 30)]),
    record(1, 0, 0, [(W, 64), (H, 128), (ACTION, -12), (VALUE, 2), (FLAGS, 1)]),
    record(1, 0, 0, [(W, 64), (H, 128), (ACTION, -11), (VALUE, 1), (FLAGS, 1)]),
    record(0, 456, 96, [(KIND, 90), (IDLE, 2)]),
    record(1, 440, 64, [(W, 32), (H, 32), (ACTION, -3), (LEVEL, "LV1_1"), (CODE, 2), (FLAGS, 1)]),
])

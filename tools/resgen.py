#!/usr/bin/env python3
"""Builds a game's resources from plain sources (run from the project root):

    python3 tools/resgen.py g2      reads tools/g2res/, writes src/main/resources/g2/

list.txt -> /t/list.dat, help.txt -> /t/help.dat (the login menu's help page), ver.txt -> /csys/ver.dat
(text, \\uXXXX escapes allowed),
images.txt -> /csys/<name>.dat blank PNGs, tiles.txt -> /d/<n>.dat tile sheets, sprites.txt -> /c/<id>.spt + .img.
Every .dat file is encoded with the chained XOR that GameCanvas.xorChain undoes; .spt/.img are plain.
"""
import os, re, struct, sys, zlib

def xor_chain(data):
    out = bytearray(len(data))
    prev = len(data) & 0xFF
    for i, b in enumerate(data):
        prev = b ^ prev
        out[i] = prev
    return bytes(out)

def png(w, h, rgba):
    row = b'\0' + bytes(rgba) * w
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))

def text(path):
    s = open(path, encoding='utf-8').read()
    return re.sub(r'\\u([0-9a-fA-F]{4})', lambda m: chr(int(m.group(1), 16)), s).encode('utf-8')

def rows(path):
    for line in open(path, encoding='utf-8'):
        line = line.split('#', 1)[0].split()
        if line:
            yield line

def color(s):
    v = int(s, 16)
    return (v >> 24 & 255, v >> 16 & 255, v >> 8 & 255, v & 255)

def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)

def main(game):
    src, out = 'tools/%sres' % game, 'src/main/resources/%s' % game
    write(out + '/t/list.dat', xor_chain(text(src + '/list.txt')))
    write(out + '/t/help.dat', xor_chain(text(src + '/help.txt').strip()))
    write(out + '/csys/ver.dat', xor_chain(text(src + '/ver.txt').strip()))
    for name, size, rgba in rows(src + '/images.txt'):      # name (- = empty name) WxH RRGGBBAA
        w, h = map(int, size.split('x'))
        write(out + '/csys/%s.dat' % ('' if name == '-' else name), xor_chain(png(w, h, color(rgba))))
    for n, size, rgba in rows(src + '/tiles.txt'):
        w, h = map(int, size.split('x'))
        write(out + '/d/%s.dat' % n, xor_chain(png(w, h, color(rgba))))
    for r in rows(src + '/sprites.txt'):
        if r[0] == 'img':                                   # img ID WxH RRGGBBAA: one region = whole image
            w, h = map(int, r[2].split('x'))
            write(out + '/c/%s.img' % r[1], bytes([0, 0, 1, 0, 0, w, h, 0]) + png(w, h, color(r[3])))
        else:                                               # spt ID IMG DX DY ACTIONS: one part, one frame
            img, dx, dy, actions = int(r[2]), int(r[3]), int(r[4]), int(r[5])
            data = bytes([0, 1, img & 255, img >> 8, 1, 1, 0, 0, dx & 255, dy & 255, 0, actions])
            write(out + '/c/%s.spt' % r[1], data + bytes([1, 0]) * actions)

if __name__ == '__main__':
    main(sys.argv[1] if len(sys.argv) > 1 else 'g2')

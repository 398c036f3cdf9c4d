#!/usr/bin/perl
# Writes a small GeoLite2-City-style MMDB (example input for agents 100701/100702) to the file given
# as the first argument. Needs Debian's libmaxmind-db-writer-perl.
use strict;
use warnings;
use MaxMind::DB::Writer::Tree;

my %types = (
    continent => 'map', country => 'map', city => 'map', location => 'map', names => 'map',
    subdivisions => [ 'array', 'map' ],
    geoname_id => 'uint32', code => 'utf8_string', iso_code => 'utf8_string', en => 'utf8_string',
    latitude => 'double', longitude => 'double', time_zone => 'utf8_string',
);

sub place {
    my ($cont, $cc, $country, $sub, $city, $lat, $lon) = @_;
    return {
        continent    => { geoname_id => $cont->[0], code => $cont->[1], names => { en => $cont->[2] } },
        country      => { geoname_id => $country->[0], iso_code => $cc, names => { en => $country->[1] } },
        subdivisions => [ { geoname_id => $sub->[0], names => { en => $sub->[1] } } ],
        city         => { geoname_id => $city->[0], names => { en => $city->[1] } },
        location     => { latitude => $lat, longitude => $lon },
    };
}

my $europe = [ 6255148, 'EU', 'Europe' ];
my $paris = place($europe, 'FR', [ 3017382, 'France' ], [ 3012874, 'Ile-de-France' ], [ 2988507, 'Paris' ], 48.8534, 2.3488);
my $berlin = place($europe, 'DE', [ 2921044, 'Germany' ], [ 2950157, 'Land Berlin' ], [ 2950159, 'Berlin' ], 52.5244, 13.4105);

my $tree = MaxMind::DB::Writer::Tree->new(
    ip_version               => 6,
    record_size              => 28,
    database_type            => 'GeoLite2-City',
    languages                => ['en'],
    description              => { en => 'Example city blocks' },
    remove_reserved_networks => 0,
    map_key_type_callback    => sub { $types{ $_[0] } },
);
$tree->insert_network('198.51.100.0/25', $paris);
$tree->insert_network('198.51.100.128/25', $paris);
$tree->insert_network('203.0.113.0/24', $berlin);
$tree->insert_network('2001:db8:1::/48', $paris);
$tree->insert_network('2001:db8:2::/48', $berlin);

open my $fh, '>:raw', $ARGV[0] or die "$ARGV[0]: $!";
$tree->write_tree($fh);
close $fh;
